/*
 * Key function that returns null for every item it receives.
 */
package family.tv

object NullItemKey : (Any) -> Nothing? {
    override fun invoke(
        item: Any,
    ): Nothing? {
        return null
    }
}
