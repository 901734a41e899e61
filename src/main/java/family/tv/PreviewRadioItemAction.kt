/*
 * Previews the captured station by passing it to the preview callback when invoked.
 */
package family.tv

internal class PreviewRadioItemAction(
    private val onPreview: (family.tv.RadioStation) -> Unit,
    private val station: RadioStation,
) : () -> Unit {
    public override fun invoke() {
        onPreview(station)
    }
}
