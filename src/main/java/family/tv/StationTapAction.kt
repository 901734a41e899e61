/*
 * Binds one station to a no-argument click callback that forwards it to onStation.
 */
package family.tv

internal class StationTapAction(private val onStation: (RadioStation) -> Unit, private val station: RadioStation) :
    () -> Unit {
    override fun invoke() {
        onStation(station)
    }
}
