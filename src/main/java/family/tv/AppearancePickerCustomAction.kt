/*
 * Invoking passes change a copy of value with custom replaced by key.
 */
package family.tv

internal class AppearancePickerCustomAction(
    private val change: (RadioAppearance) -> Unit,
    private val value: RadioAppearance,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        change(value.copy(custom = key))
    }
}
