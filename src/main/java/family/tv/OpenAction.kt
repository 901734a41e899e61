/*
 * Runs onLeave first, then stores the launcher's open result for the entry in the message state.
 */
package family.tv

import androidx.compose.runtime.MutableState

class OpenAction(
    private val onLeave: () -> Unit,
    private val launcher: ProviderLauncher,
    private val entry: TvEntry,
    private val messageDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onLeave()
        messageDelegate.value = launcher.open(entry)
    }
}
