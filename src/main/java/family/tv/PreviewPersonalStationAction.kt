/*
 * Binds a radio station to the preview callback as a no-argument action.
 */
package family.tv

internal class PreviewPersonalStationAction(
    private val onPreview: (family.tv.RadioStation) -> Unit,
    private val radio: RadioStation,
) : () -> Unit {
    public override fun invoke() {
        onPreview(radio)
    }
}
