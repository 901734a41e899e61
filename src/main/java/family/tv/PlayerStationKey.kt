/*
 * Adapts an (index, station) key function to the index-only form.
 */
package family.tv

internal class PlayerStationKey(
    private val key: (Int, RadioStation) -> Any,
    private val items: List<RadioStation>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
