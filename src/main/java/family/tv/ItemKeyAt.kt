package family.tv

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    /**
     * An index outside items throws; lazy lists also require unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
