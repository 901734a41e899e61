/*
 * Lookup that yields null for every item, whatever the argument.
 */
package family.tv

object AppearancePickerItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
