/*
 * When a Compose effect ends, reads the latest leave-audio callback from State and calls it with
 * false.
 */
package family.tv.musicvision

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class AudioLeaveDisposable(
    private val leaveAudio: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() = leaveAudio.value(false)
}
