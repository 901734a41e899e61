/*
 * Maps a list index to the contentType result for that pair of strings.
 */
package family.tv

class AppearancePickerThemeTypeLookup(private val contentType: (Pair<String, String>) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
