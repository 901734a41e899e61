/*
 * Picks the best videos for a song from listed rows. A row is kept only if it has an https URL, a
 * matching artist and a matching title. Each kept row is tagged with a kind, ordered official,
 * then live, then artist-related, and deduplicated by URL. select returns the top row or null;
 * streams returns the ranked stream URLs filtered through VideoPlayback.playable.
 */
package family.tv.musicvision

object VideoLibrary {

    fun sameSong(expected: String, found: String): Boolean {
        val wanted = SongNormalizer.compact(expected)
        val actual = SongNormalizer.compact(found)
        // A side that is blank after compacting never matches, even when both sides are blank.
        if (wanted.isBlank() || actual.isBlank()) return false
        if (wanted == actual) return true

        val wantedWords = wanted.split(*charArrayOf()).filter { it.isNotBlank() }
        val actualWords = actual.split(*charArrayOf()).filter { it.isNotBlank() }
        return wantedWords.size >= 2 &&
            actualWords.size >= 2 &&
            (actual.contains(wanted) || wanted.contains(actual))
    }

    fun select(artist: String, title: String, rows: List<ListedVideo>): ListedVideo? =
        ranked(artist = artist, title = title, rows = rows).firstOrNull()

    fun streams(artist: String, title: String, rows: List<ListedVideo>): List<String> =
        VideoPlayback.playable(
            ranked(artist = artist, title = title, rows = rows).map { it.streamUrl },
        )

    private fun ranked(
        artist: String,
        title: String,
        rows: List<ListedVideo>,
    ): List<ListedVideo> = rows.mapNotNull { row ->
        kindFor(artist = artist, title = title, row = row)?.let { row.copy(kind = it) }
    }
        .sortedBy { rank(it.kind) }
        .distinctBy { it.url }

    private fun kindFor(artist: String, title: String, row: ListedVideo): VideoKind? {
        if (!row.url.startsWith("https://")) return null
        if (!artistMatches(artist, row.artist)) return null
        val classification = VideoMatchRules.classify(row.artist, row.title)
        val songMatches = sameSong(title, row.title)
        return when {
            songMatches && classification == VideoKind.ARTIST_RELATED -> VideoKind.ARTIST_RELATED
            songMatches && classification == VideoKind.LIVE_PERFORMANCE -> VideoKind.LIVE_PERFORMANCE
            // Any other classification, including UNKNOWN, counts as an official video once the
            // title matches.
            songMatches -> VideoKind.OFFICIAL_VIDEO
            else -> null
        }
    }

    private fun artistMatches(expected: String, found: String): Boolean {
        if (ArtworkLibrary.sameArtist(expected, found)) return true
        return ArtworkLibrary.credits(expected).any { direct ->
            !ArtworkLibrary.ambiguous(direct.name) &&
                ArtworkLibrary.identityConfirmed(direct.name, found)
        }
    }

    internal fun rank(kind: VideoKind): Int =
        when (kind.canonical()) {
            VideoKind.OFFICIAL_VIDEO -> 0
            VideoKind.LIVE_PERFORMANCE -> 1
            VideoKind.ARTIST_RELATED -> 2
            else -> 3
        }
}
