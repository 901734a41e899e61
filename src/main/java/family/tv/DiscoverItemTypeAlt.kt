/*
 * Reads items[index] so a bad index throws, then returns null.
 */
package family.tv

class DiscoverItemTypeAlt(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? { items[index]; return null } }
