package family.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.delay

// If a radio item is still buffering after 20 s, stop it with an error instead of leaving
// the spinner running, so the user can try another station.
private suspend fun checkRadioTimeout(
    radioActive: Boolean,
    activity: MainActivity,
    state: MutableIntState,
    radioMediaId: MutableState<String>,
) {
    if (radioActive && state.intValue == Player.STATE_BUFFERING) {
        delay(20_000)
        // Re-check after the wait: the user may have switched station or playback may have
        // recovered. Stop only if this station is still buffering.
        if (RadioSession.matches(activity.player?.currentMediaItem?.mediaId, RadioSession.stationId(radioMediaId.value)) &&
            activity.player?.playbackState == Player.STATE_BUFFERING
        ) {
            activity.player?.pause()
            activity.player?.stop()
            activity.playbackError = "Connection timed out. Choose another station or retry Play."
        }
    }
}
