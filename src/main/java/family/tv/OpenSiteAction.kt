package family.tv

import androidx.compose.runtime.MutableState

class OpenSiteAction(
    private val onLeave: () -> Unit,
    private val launcher: ProviderLauncher,
    private val entry: TvEntry,
    private val messageDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onLeave()
        // Same flow as OpenAction, with web = true passed to the launcher.
        messageDelegate.value = launcher.open(entry, web = true)
    }
}
