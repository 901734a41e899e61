/*
 * A key function that ignores its item and always returns null.
 */
package family.tv

internal object AppearancePickerNoKeySeason : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
