package family.tv

/**
 * Reads the item so out-of-range positions throw; content type is always null.
 */
class DiscoverItemType(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int): Any? { items[p1]; return null } }
