/*
 * Maps a lazy-list index to the key of the item at that position; an out-of-range index throws.
 */
package family.tv.musicvision

internal class ContinueWatchingBandKeyLookup(
    private val key: (ContinueItem?) -> String?,
    private val items: MutableList<ContinueItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
