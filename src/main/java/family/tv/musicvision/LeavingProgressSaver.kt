/*
 * Acts as a Compose disposal hook, so this work runs when its owning effect leaves composition or
 * restarts.
 */
package family.tv.musicvision

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Saves Continue Watching progress for the clip being left, then stops authorized playback. */
class LeavingProgressSaver(
    private val leavingId: State<String>,
    private val prefs: SharedPreferences?,
    private val leavingTitle: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // States are read at dispose time, so the latest id and title are used.
        val id = leavingId.value
        if (id.isNotBlank()) {
            // With no player, position and duration are both saved as 0.
            val peek = MusicVisionPlayerHost.peek()
            // prefs must be non-null whenever the id is not blank, or the !! throws.
            ContinueWatching.rememberProgress(
                prefs!!, id, leavingTitle.value,
                peek?.currentPosition ?: 0L, peek?.duration ?: 0L,
            )
            MusicVisionPlayerHost.stopAuthorized()
        }
    }
}
