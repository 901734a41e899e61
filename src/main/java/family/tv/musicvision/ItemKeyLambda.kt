/*
 * Builds each item's key from its index and the item at that index.
 */
package family.tv.musicvision

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
