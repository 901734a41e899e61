/*
 * Invoking passes change a copy of value with layout replaced by key.
 */
package family.tv

internal class AppearancePickerLayoutAction(
    private val change: (RadioAppearance) -> Unit,
    private val value: RadioAppearance,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        change(value.copy(layout = key))
    }
}
