/*
 * Carries genre and video-type shuffle filters with two avoidance flags, both on by default.
 */
package family.tv.musicvision

data class CatalogShufflePreferences(
    val genres: List<String>,
    val videoTypes: List<String>,
    val avoidAdjacentArtist: Boolean = true,
    val avoidDuplicateVideo: Boolean = true
)
