/*
 * Renders the radio station at a lazy list index as a home row, working out from the constructor
 * state whether it is playing, favourited or the jump target. It also gives the row and its
 * favourite button separate focus keys alongside the shared restore requester and last-focus
 * state.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ThreePanelHomeRadioItem(

    private val items: List<RadioStation>,

    private val currentStation: RadioStation?,

    private val radioFavorites: Set<String>,

    private val radioJump: FocusRequester,

    private val radioAccess: FocusRequester,

    private val onStation: (RadioStation) -> Unit,

    private val onRadioFavorite: (RadioStation) -> Unit,

    private val radioJumpId: MutableState<String?>,

    private val restore: FocusRequester,

    private val lastFocus: MutableState<String?>,

) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val station = items[index]
        // Playing is matched by id, so a null currentStation leaves every row not playing. The
        // "radio:" and "radio-fav:" prefixes keep the two focus keys of one station distinct.
        HomeRadioStationRow(
            station = station,
            playing = currentStation?.id == station.id,
            favorite = station.id in radioFavorites,
            isEndOfNav = station.id == radioJumpId.value,
            jump = radioJump,
            left = radioAccess,
            mainModifier = focusModifier(
                restore,
                lastFocus,
                "radio:${station.id}",
            ),
            favoriteModifier = focusModifier(
                restore,
                lastFocus,
                "radio-fav:${station.id}",
            ),
            onClick = { onStation(station) },
            onFavorite = { onRadioFavorite(station) },
        )
    }
}
