/*
 * Maps a list index to the key of items[index].
 */
package family.tv

class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<TvEntry>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any {
        return key(items[index])
    }
}
