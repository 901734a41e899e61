/*
 * Binds one radio station to the favorite callback as a no-argument action.
 */
package family.tv

internal class FavoriteRadioAction(
    private val onFavorite: (family.tv.RadioStation) -> Unit,
    private val radio: RadioStation,
) : () -> Unit {
    public override fun invoke() {
        onFavorite(radio)
    }
}
