/*
 * Turns remote channel keys into radio navigation. Channel-up moves focus to the radioAccess
 * requester, and channel-down picks a listed station and passes it to jumpToStation, which
 * radioJumpFocus then scrolls to and focuses.
 */
package family.tv

import android.view.KeyEvent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class RadioKeyHandler(
    private val thisColumn: ColumnScope,
    private val currentStation: RadioStation?,
    private val radio: List<RadioStation>,
    private val radioAccess: FocusRequester,
    private val lastFocus: MutableState<String>,
    private val radioJumpId: MutableState<String?>,
) {
    operator fun invoke(event: KeyEvent): Boolean {
        // Only the first down event counts; up events and held-key repeats return false and pass
        // through.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                runCatching { radioAccess.requestFocus() }
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                // Fallback order: the current station if it is listed, then the lastFocus id with
                // its prefix removed, then the first station. An empty list yields null, which
                // clears any pending jump.
                val target =
                    currentStation?.id?.takeIf { id -> radio.any { it.id == id } }
                        ?: lastFocus.value
                            .removePrefix("radio-fav:")
                            .removePrefix("radio:")
                            .takeIf { id -> radio.any { it.id == id } }
                        ?: radio.firstOrNull()?.id
                jumpToStation(radio, radioJumpId, target)
                return true
            }
            else -> return false
        }
    }
}
