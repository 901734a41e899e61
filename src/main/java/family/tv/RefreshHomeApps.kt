/*
 * Rebuilds the home app list on the IO dispatcher. An entry counts as installed if any of its
 * packages has a leanback or regular launch intent; otherwise its detail points to the official
 * website.
 */
package family.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshHomeApps(
    homeAppBase: List<HomeApp>,
    activity: MainActivity,
    homeApps: MutableState<List<HomeApp>>,
) {
    // The state is assigned once, after the whole list is built.
    homeApps.value = withContext(Dispatchers.IO) {
        homeAppBase.map { app ->
            val installed = app.packages.any { pkg ->
                activity.packageManager.getLeanbackLaunchIntentForPackage(pkg) != null ||
                    activity.packageManager.getLaunchIntentForPackage(pkg) != null
            }
            app.copy(detail = app.detail + if (installed) " / Installed" else " / Official website")
        }
    }
}
