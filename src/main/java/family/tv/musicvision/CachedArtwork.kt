/*
 * Holds cached image URLs, stream URLs, attribution, and whether video was checked and found.
 */
package family.tv.musicvision

data class CachedArtwork(
    val imageUrls: List<String> = emptyList(),
    val videoAvailable: Boolean = false,
    val videoChecked: Boolean = false,
    val streamUrls: List<String> = emptyList(),
    val attribution: String = "",
)
