/*
 * Maps a list index to the content type of the item at that index.
 */
package family.tv.jellyfin

class CloudSideListContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(value: Int): Any? = contentType(items[value])
}
