package family.tv

internal class AppearancePickerSeasonAction(
    private val change: (RadioAppearance) -> Unit,
    private val value: RadioAppearance,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        // Only season changes; every other field comes from the captured value.
        change(value.copy(season = key))
    }
}
