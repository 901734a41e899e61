/*
 * Maps a lazy-list index to the content type of the item at that position; an out-of-range index
 * throws.
 */
package family.tv.musicvision

internal class ContinueWatchingBandContentTypeLookup(
    private val contentType: (ContinueItem?) -> String?,
    private val items: MutableList<ContinueItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
