/*
 * Opens a search hit when invoked: it marks the hit as opened, saves the current search inputs and
 * results, then asks the playback helper to open the video, handing it the radio state and pause
 * and resume callbacks. The status text shown afterwards depends on whether opening succeeded, and
 * on failure the saved state is written again with that failure message.
 */
package family.tv.musicvision

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenHitAction(
    private val hit: TvHit,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val radioPlaying: () -> Boolean,
    private val stationId: () -> String,
    private val onPauseRadio: () -> Unit,
    private val onResumeRadio: () -> Unit,
    private val openedId: MutableState<String>,
    private val text: MutableState<String>,
    private val mode: MutableState<String>,
    private val limit: MutableIntState,
    private val results: MutableState<List<TvHit>>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openedId.value = hit.videoId
        // Saved before opening, with the success message, so the stored state already names this
        // hit as opened.
        TvSearchPlayback.remember(
            prefs = prefs,
            text = text.value,
            mode = mode.value,
            limit = limit.value,
            openedId = hit.videoId,
            results = results.value,
            status = "Opening in Brave. YouTube may leave the video muted. Tap the mute icon in Brave. Family TV cannot control that.",
        )
        val opened = TvSearchPlayback.open(
            context = context,
            hit = hit,
            radioPlaying = radioPlaying(),
            stationId = stationId(),
            pause = onPauseRadio,
            resume = onResumeRadio,
        )
        status.value = if (opened) {
            "Opening in Brave. YouTube may leave the video muted. Tap the mute icon in Brave. Family TV cannot control that."
        } else {
            "Brave is not installed. Search stays available."
        }
        if (!opened) {
            // Overwrites the earlier save with an empty opened id, so the failed hit is not stored
            // as opened.
            TvSearchPlayback.remember(
                prefs = prefs,
                text = text.value,
                mode = mode.value,
                limit = limit.value,
                openedId = "",
                results = results.value,
                status = status.value,
            )
        }
    }
}
