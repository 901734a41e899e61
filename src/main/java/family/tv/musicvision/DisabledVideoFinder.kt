/*
 * Disabled video finder whose every lookup returns no match.
 */
package family.tv.musicvision

object DisabledVideoFinder : VideoFinder {
    override val enabled = false
    override suspend fun find(artist: String, title: String): VideoMatch? = null
}
