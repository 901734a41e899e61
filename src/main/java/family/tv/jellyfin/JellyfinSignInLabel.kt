/*
 * Sign-in button label that shows Connecting… while the busy state reads true and Sign in
 * otherwise.
 */
package family.tv.jellyfin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class JellyfinSignInLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (readBusy(busy)) "Connecting…" else "Sign in")
    }
}
