/*
 * Describes one artwork image: its URL and kind, optional keys, source, attribution and a verified
 * flag.
 */
package family.tv.musicvision

data class ArtworkImage(
    val url: String,
    val kind: ImageKind,
    val artistKey: String = "",
    val releaseKey: String = "",
    val source: String = "",
    val attribution: String = "",
    val verified: Boolean = false,
)
