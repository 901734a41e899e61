/*
 * Binds one media item to a play callback as a no-argument click handler.
 */
package family.tv.jellyfin

internal class PlayItemAction(
    private val onPlay: (JellyfinMedia) -> Unit,
    private val item: JellyfinMedia,
) : () -> Unit {
    override fun invoke() {
        onPlay(item)
    }
}
