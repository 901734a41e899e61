/*
 * Zero-argument callback that hands its stored media item to onItem.
 */
package family.tv.jellyfin

internal class CloudSideListItemClick(
    private val onItem: (JellyfinMedia) -> Unit,
    private val item: JellyfinMedia,
) : Function0<Unit> {
    override fun invoke() {
        onItem(item)
    }
}
