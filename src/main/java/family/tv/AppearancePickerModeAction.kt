package family.tv

internal class AppearancePickerModeAction(
    private val change: (RadioAppearance) -> Unit,
    private val value: RadioAppearance,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        // Only mode changes; every other field comes from the captured value.
        change(value.copy(mode = key))
    }
}
