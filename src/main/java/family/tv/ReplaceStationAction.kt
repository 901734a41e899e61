/*
 * Passes only the captured station's id to the replace callback when invoked.
 */
package family.tv

internal class ReplaceStationAction(
    private val onReplace: (String) -> Unit,
    private val station: PersonalStation,
) : () -> Unit {
    public override fun invoke() {
        onReplace(station.id)
    }
}
