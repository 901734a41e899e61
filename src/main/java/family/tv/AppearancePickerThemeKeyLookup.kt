/*
 * Maps a list index to the key function's result for that pair.
 */
package family.tv

class AppearancePickerThemeKeyLookup(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
