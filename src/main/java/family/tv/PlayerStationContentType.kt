/*
 * Content-type function for station list indices; every index yields null.
 */
package family.tv

internal class PlayerStationContentType(private val items: List<RadioStation>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val station = items[index]
        return null
    }
}
