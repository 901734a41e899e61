package family.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Scroll the radio list to the station in [radioJumpId] and request focus on it over a few
 *  frames. Clears the id once the jump has been attempted, or right away if no station has
 *  that id. */
internal suspend fun radioJumpFocus(
    radio: List<RadioStation>,
    radioScroll: LazyListState,
    radioJumpId: MutableState<String?>,
    radioJump: FocusRequester,
) {
    // A null id means no jump is pending, so there is nothing to do.
    val target = radioJumpId.value ?: return
    val idx = radio.indexOfFirst { it.id == target }
    if (idx < 0) {
        radioJumpId.value = null
        return
    }
    // Scroll first so the target row is composed and its focus requester can be attached before
    // focus is requested.
    radioScroll.scrollToItem(idx)
    repeat(3) { // retry the focus request on each of the next few frames
        withFrameNanos { }
        // requestFocus throws while the requester is not attached yet; the error is swallowed so a
        // later frame can retry.
        runCatching { radioJump.requestFocus() }
    }
    radioJumpId.value = null
}

/** Hands [target] to [radioJumpFocus] when it is listed; anything else leaves no jump pending. */
internal fun jumpToStation(radio: List<RadioStation>, radioJumpId: MutableState<String?>, target: String?) {
    radioJumpId.value = target?.takeIf { id -> radio.any { it.id == id } }
}

/** True while focus rests on a station row other than the playing one. */
internal fun browsingAnotherStation(playingRadio: RadioStation, lastFocus: MutableState<String>): Boolean {
    val focused = lastFocus.value
    if (!focused.startsWith("radio:") && !focused.startsWith("radio-fav:")) return false
    return focused.removePrefix("radio-fav:").removePrefix("radio:") != playingRadio.id
}
