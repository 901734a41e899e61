/*
 * A zero-argument action that passes its captured station to onFavorite.
 */
package family.tv

private class CompactRadioFavoriteAction(private val onFavorite: (RadioStation) -> Unit, private val station: RadioStation) : () -> Unit {
  override fun invoke() = onFavorite(station)
}
