package family.tv.musicvision

import android.content.Context

/**
 * Reads the current song's artwork and video information from MusicVision's own
 * local song library, keyed by the song's fingerprint.
 */
object NowPlayingArt {
    /**
     * Cached artwork (photos and/or video) for the given song. Returns an empty
     * result when artist or title is blank or nothing is cached for the song.
     */
    fun cached(context: Context, artist: String, title: String): CachedArtwork {
        // Blank fields return early, before the library is opened.
        if (artist.isBlank() || title.isBlank()) return CachedArtwork()
        // A lookup failure or a missing record gives an empty result instead of throwing.
        val visual = runCatching {
            SongLibraryDb.get(context)
                .visualFor(SongNormalizer.fingerprint(artist, title))
        }.getOrNull() ?: return CachedArtwork()
        val matched = visual.status == VisualStatus.MATCHED ||
            visual.status == VisualStatus.MANUAL
        // A video search has run at least once for this song.
        val searched = visual.videoCheckedAtMs > 0
        // A blank or non-https URL counts as no video, even when verified.
        val videoAvailable = visual.videoVerified && visual.videoUrl.startsWith("https://")
        // The primary streamUrl goes first, ahead of the extra streamUrls.
        val playableStreams = VideoPlayback.playable(listOf(visual.streamUrl) + visual.streamUrls)
        // Photos are offered only for matched songs: displayable ones whose
        // image file is already stored on this device.
        if (matched && visual.artUrl.isNotBlank()) {
            // artUrl is appended last. distinct keeps the first occurrence, so if artUrl is also
            // in imageUrls, that earlier position is kept.
            val images = (visual.imageUrls + visual.artUrl)
                .filter { PhotoPolicy.displayable(it) }
                .distinct()
                .filter {
                    // The file check runs after the cheaper filters.
                    VisualLibrary.imageFile(context, it) != null
                }
            return CachedArtwork(
                images, videoAvailable = videoAvailable,
                videoChecked = searched,
                streamUrls = playableStreams,
                attribution = visual.attribution,
            )
        }
        // Unmatched songs still carry video and stream details, but no photos.
        return CachedArtwork(
            videoAvailable = videoAvailable,
            videoChecked = searched,
            streamUrls = playableStreams,
            attribution = visual.attribution,
        )
    }

}
