/*
 * Derives a song key from artist and title after removing version words such as live or acoustic,
 * so variant uploads of one song share a key.
 */
package family.tv.musicvision

object PlaybackIdentity {
    private val versions = Regex("\\b(official video|official|live|acoustic|stripped|concert|unplugged)\\b", RegexOption.IGNORE_CASE)

    fun songKey(artist: String, title: String): String {
        val variantFreeTitle = SongNormalizer.compact(title.replace(versions, " "))
        return SongNormalizer.fingerprint(artist, variantFreeTitle)
    }
}
