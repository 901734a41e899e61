/*
 * Effect cleanup that removes the listener from the activity's player; with no player it does
 * nothing.
 */
package family.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

private class PlayerListenerDisposable(
    private val activity: MainActivity,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        activity.player?.removeListener(listener)
    }
}
