// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: a launcher registered with the Activity while composed.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val launcher: ActivityResultLauncher<I>,
) : ActivityResultLauncher<I>() {
    override fun launch(input: I) = launcher.launch(input)
    override fun unregister() = throw UnsupportedOperationException("Registration is managed by the composition")
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val currentOnResult by rememberUpdatedState(onResult)
    // Casts the context, so content not hosted by a ComponentActivity fails with
    // ClassCastException; AndroidX finds the registry owner through a composition local instead.
    val activity = LocalContext.current as ComponentActivity
    val launcher = remember(activity, contract) { activity.registerForActivityResult(contract) { currentOnResult(it) } }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return remember(launcher) { ManagedActivityResultLauncher<I, O>(launcher) }
}
