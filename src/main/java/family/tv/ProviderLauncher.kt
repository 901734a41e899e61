/*
 * Opens a catalog entry on this device, preferring a native app and falling back to the entry's
 * web URLs. Package candidates come from StreamingRules per device type. The television flag is
 * read once at construction and picks both the package list and the launch-intent lookup. The open
 * method returns an empty string after an activity starts, and a user-facing message otherwise.
 */
package family.tv

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri

// Resolver de proveedores: abre la app o la web oficial del destino.
class ProviderLauncher(val context: Context) {
    val television = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    fun packages(entry: TvEntry) =
        StreamingRules.destinations[entry.id]?.packages(television).orEmpty()

    /**
     * Returns the launch intent of the first candidate package, in list order, that resolves.
     * Lookup exceptions are treated as not installed, so one failing package doesn't stop the
     * scan.
     */
    fun launchIntent(entry: TvEntry): Intent? {
        for (pkg in packages(entry)) {
            val intent = runCatching {
                if (television) context.packageManager.getLeanbackLaunchIntentForPackage(pkg)
                else context.packageManager.getLaunchIntentForPackage(pkg)
            }.getOrNull()
            if (intent != null) return intent
        }
        return null
    }

    fun installed(entry: TvEntry) = launchIntent(entry) != null
    fun storeUrl(entry: TvEntry) = packages(entry).firstOrNull()
        ?.let { "https://play.google.com/store/apps/details?id=$it" }

    fun open(entry: TvEntry, install: Boolean = false, web: Boolean = false): String {
        if (TvRules.route(entry, "UNVERIFIED") != "OFFICIAL") return "Destination unavailable."
        // No native intent is used for web requests or channel pages. With install set, the native
        // intent is the Play Store page of the first package.
        val nativeIntent = when {
            web || TvRules.channelPage(entry) -> null
            install -> storeUrl(entry)?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            else -> launchIntent(entry)
        }
        val web = listOf(entry.channelUrl, entry.officialUrl, entry.providerUrl)
            .filter { Rules.safeStream(it) }.distinct()
        val candidates = listOfNotNull(nativeIntent) +
            web.map { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        // Candidates are tried in order: the native intent first, then the deduplicated web URLs.
        // A missing handler moves on to the next candidate, while a SecurityException ends the
        // attempt.
        for (intent in candidates) {
            try { context.startActivity(intent); return "" }
            catch (_: ActivityNotFoundException) { continue }
            catch (_: SecurityException) {
                return "This device cannot open this destination. Use the official site."
            }
        }
        return "No compatible app. Try the browser: " + (web.firstOrNull() ?: "")
    }
}
