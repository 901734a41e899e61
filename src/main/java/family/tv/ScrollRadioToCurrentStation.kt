package family.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Scrolls the radio list to the playing station unless the user is browsing another one. */
internal suspend fun scrollRadioToCurrentStation(
    playingRadio: RadioStation?,
    radioStations: List<RadioStation>,
    radioListState: LazyListState,
    lastFocus: MutableState<String>,
) {
    val playingId = playingRadio?.id ?: return
    if (browsingAnotherStation(playingRadio, lastFocus)) return
    val idx = radioStations.indexOfFirst { it.id == playingId }
    // A station missing from the list gives -1 and leaves the scroll position where it is.
    if (idx >= 0) radioListState.scrollToItem(idx)
}
