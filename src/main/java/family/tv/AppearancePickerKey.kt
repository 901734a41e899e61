/*
 * Maps a list index to the key that key computes for that item.
 */
package family.tv

internal class AppearancePickerKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
