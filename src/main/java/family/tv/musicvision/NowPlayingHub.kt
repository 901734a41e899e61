package family.tv.musicvision

/**
 * Holds the currently playing song's visual presentation process-wide, derived
 * from the local collector snapshot and the cached artwork.
 */
object NowPlayingHub {
    /**
     * Volatile makes each new value visible across threads. It does not make publish's read and
     * write one atomic step.
     */
    @Volatile
    var current: SharedPerformance = SharedPerformance()
        private set

    /** Called with the station id and song key when a song's image becomes available. */
    var onImageReady: ((stationId: String, songKey: String) -> Unit)? = null

    /**
     * Pure projection of the player's visual for one (collector snapshot, cached art) pair.
     */
    fun visual(snapshot: CollectorSnapshot?, art: CachedArtwork): SharedPerformance {
        val np = NowPlayingPolicy.present(
            snapshot,
            art.imageUrls.isNotEmpty(),
        )
        val images = if (np.showArt) {
            art.imageUrls.filter { PhotoPolicy.displayable(it) }.distinct()
        } else emptyList()
        val imageSource = if (images.isNotEmpty()) "musicvision-cache" else "none"
        val region = snapshot?.currentStationId.orEmpty()
        val stationName = snapshot?.stationName.orEmpty().ifBlank { np.station }
        // A song playing on two stations gets two keys, "fp@s1" and "fp@s2". The key is empty when
        // no song is shown, and attachImage then ignores it.
        val key = if (np.showSong) SongNormalizer.fingerprint(np.artist, np.title) + "@$region" else ""
        // The station id fills both of the first two fields.
        return SharedPerformance(
            region,
            region,
            stationName,
            if (np.showSong) np.title else "",
            if (np.showSong) np.artist else "",
            images.firstOrNull().orEmpty(),
            images,
            imageSource,
            if (images.isNotEmpty()) art.attribution else "",
            if (np.showSong || snapshot?.collecting != true)
                np.status else "Waiting for song identification",
            np.status,
            key,
            if (np.showSong) snapshot?.lastAtEpochMs ?: 0L else 0L,
            np.showSong,
            np.showSong && art.videoAvailable,
            np.showSong && art.videoChecked,
            // Without an identified song no stream is carried over.
            if (np.showSong) art.streamUrls else emptyList(),
        )
    }

    /**
     * Applies the image result for [songKey] to [current]: while the image is not
     * ready, the song's images and attribution are cleared.
     */
    fun attachImage(current: SharedPerformance, songKey: String, ready: Boolean): SharedPerformance {
        // A result for an empty or different key leaves current unchanged, so late results for an
        // earlier song are dropped.
        if (current.songKey.isEmpty() || current.songKey != songKey) return current
        return if (!ready) {
            // When ready is true, current is returned unchanged.
            current.copy(imageUrl = "", imageUrls = emptyList(), imageSource = "none", attribution = "")
        } else current
    }

    /**
     * Publishes the derived presentation and notifies [onImageReady] when an image
     * appears for a new song, or for a song that had none before.
     */
    fun publish(snapshot: CollectorSnapshot?, art: CachedArtwork): SharedPerformance {
        val previous = current
        val next = visual(snapshot, art)
        current = next
        // This fires for a new key with an image, or when the same key goes from no image to one.
        // It does not fire when the image stays the same.
        val imageJustReady =
            next.imageUrl.isNotBlank() && (next.songKey != previous.songKey || previous.imageUrl.isBlank())
        if (imageJustReady) onImageReady?.invoke(next.stationId, next.songKey)
        return next
    }
}
