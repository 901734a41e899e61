/*
 * Builds the display model for the now-playing screen, either from a SharedPerformance or from
 * loose fields. Both paths keep only URLs that PhotoPolicy marks displayable, with duplicates
 * removed. When no image remains, the source is reported as "none". confirmedImage picks one of
 * these URLs by a clamped index.
 */
package family.tv.musicvision

data class NowPlayingVisual(
    val songKey: String = "",
    val title: String = "",
    val artist: String = "",
    val station: String = "",
    val status: String = "",
    val identification: String = "",
    val attribution: String = "",
    val source: String = "none",
    val imageUrls: List<String> = emptyList(),
    val imageUrl: String = "",
    val album: String = ""
) {
    companion object {
        /**
         * Title and artist come from asNowPlaying, and a non-blank playback overrides its status.
         * When no confirmed image exists, for instance because the display hides art, the URL list
         * is emptied as well, so the list and source stay consistent with imageUrl.
         */
        fun from(performance: SharedPerformance, playback: String = ""): NowPlayingVisual {
            val display = performance.asNowPlaying()
            val image = confirmedImage(performance)
            return NowPlayingVisual(
                songKey = performance.songKey,
                title = display.title,
                artist = display.artist,
                station = display.station.ifBlank { performance.stationName },
                status = playback.ifBlank { display.status },
                identification = if (performance.showSong) performance.identification else "",
                attribution = performance.attribution,
                source = if (image.isBlank()) "none"
                    else performance.imageSource,
                imageUrls = if (image.isBlank()) emptyList() else performance.imageUrls,
                imageUrl = image
            )
        }

        fun fromFields(
            artist: String,
            title: String,
            station: String,
            status: String,
            images: List<String>,
            attribution: String,
            album: String
        ): NowPlayingVisual {
            // A songKey is built only for a real song: both names must be present and the title
            // must not be the waiting placeholder. The key is the fingerprint plus "@" plus the
            // station.
            val known = artist.isNotBlank() && title.isNotBlank() && title != NowPlayingPolicy.WAITING
            val urls = images.filter(PhotoPolicy::displayable).distinct()
            // The first displayable URL becomes the primary image, and any image marks the source
            // as the cache.
            val primary = urls.firstOrNull().orEmpty()
            return NowPlayingVisual(
                songKey = if (known) SongNormalizer.fingerprint(artist, title) + "@" + station else "",
                title = title, artist = artist, station = station, status = status,
                attribution = attribution,
                source = if (primary.isBlank()) "none"
                    else "musicvision-cache",
                imageUrls = urls, imageUrl = primary, album = album
            )
        }

        /**
         * Returns an empty string whenever the performance's display hides art, regardless of its
         * URLs.
         */
        fun confirmedImage(performance: SharedPerformance, index: Int = 0): String {
            if (!performance.asNowPlaying().showArt) return ""
            return confirmedImage(performance.imageUrls, performance.imageUrl, index)
        }

        /**
         * The fallback is used only when no listed URL is displayable. The index is clamped, so
         * with three URLs an index of 5 gives the third and an index of -1 gives the first.
         */
        fun confirmedImage(urls: List<String>, fallback: String, index: Int = 0): String {
            val ordered = urls.filter(PhotoPolicy::displayable).distinct().ifEmpty {
                listOfNotNull(fallback.takeIf(PhotoPolicy::displayable))
            }
            if (ordered.isEmpty()) return ""
            return ordered[index.coerceIn(0, ordered.lastIndex)]
        }
    }
}
