/*
 * Maps a list index to the contentType result for that string.
 */
package family.tv

class AppearancePickerOptionTypeLookup(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
