package family.tv

/**
 * Passes the index and its item to key; an out-of-range index throws.
 */
class DiscoverItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(index, items[index]) }
