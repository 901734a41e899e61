/*
 * Looks up a video match by artist and title, switchable by enabled.
 */
package family.tv.musicvision

interface VideoFinder {
    val enabled: Boolean
    suspend fun find(artist: String, title: String): VideoMatch?
}
