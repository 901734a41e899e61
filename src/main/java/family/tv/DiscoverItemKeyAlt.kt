package family.tv

/**
 * Passes position p1 and its item to key; out-of-range p1 throws.
 */
class DiscoverItemKeyAlt(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = key(p1, items[p1]) }
