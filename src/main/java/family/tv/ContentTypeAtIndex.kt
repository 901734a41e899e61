/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package family.tv

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<TvEntry>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        return contentType(items[index])
    }
}
