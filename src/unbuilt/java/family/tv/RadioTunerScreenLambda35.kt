/*
 * Stores a RadioStation, four Booleans, three callbacks, a Modifier, a label, a FocusRequester and
 * three Ints, then passes them unchanged, followed by the Composer and Int it receives, to
 * radioTunerLambda35.
 */
package family.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class RadioTunerScreenLambda35(
    private val station: RadioStation,
    private val isPlaying: Boolean,
    private val isFavorite: Boolean,
    private val isSelected: Boolean,
    private val isEnabled: Boolean,
    private val onPlay: () -> Unit,
    private val onFavorite: () -> Unit,
    private val modifier: Modifier,
    private val onLongClick: () -> Unit,
    private val label: String,
    private val focusRequester: FocusRequester,
    private val index: Int,
    private val count: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * onPlay, onFavorite and onLongClick are passed along as function values; invoke itself never
     * calls any of them.
     */
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda35(station, isPlaying, isFavorite, isSelected, isEnabled, onPlay, onFavorite, modifier, onLongClick, label, focusRequester, index, count, flags, p1, p2)
}
