package family.tv

import androidx.media3.common.Player

/** Removes the player listener when the effect leaves composition. */
internal class PlayerListenerDisposable(
    private val player: Player?,
    private val listener: FamilyRadioPlayerListener,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Must be the same listener instance that was added; with a null player nothing happens.
     */
    override fun dispose() {
        player?.removeListener(listener)
    }
}
