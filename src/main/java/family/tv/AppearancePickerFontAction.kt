/*
 * Invoking passes change a copy of value with font replaced by key.
 */
package family.tv

internal class AppearancePickerFontAction(
    private val change: (RadioAppearance) -> Unit,
    private val value: RadioAppearance,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        change(value.copy(font = key))
    }
}
