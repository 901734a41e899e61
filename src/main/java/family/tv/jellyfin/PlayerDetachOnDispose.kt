/*
 * Detaches the shared MusicVisionPlayerHost when the DisposableEffect returning this result leaves
 * composition.
 */
package family.tv.jellyfin

import androidx.compose.runtime.DisposableEffectResult
import family.tv.musicvision.MusicVisionPlayerHost

internal class PlayerDetachOnDispose : DisposableEffectResult {
    override fun dispose() {
        MusicVisionPlayerHost.detach()
    }
}
