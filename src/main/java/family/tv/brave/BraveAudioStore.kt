/*
 * Keeps the audio feature's on switch and the user's consent in shared preferences, and checks
 * whether the accessibility service is turned on in system settings. The feature counts as armed
 * only when both flags are true. Accepting sets both flags in one edit, while switching the
 * feature off also calls BraveAudioService.stop. The settings intent carries the new-task flag so
 * it can be started from a non-activity context.
 */
package family.tv.brave

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import family.tv.Store

internal object BraveAudioStore {
    const val ENABLED = "brave.audio.enabled"
    const val CONSENT = "brave.audio.consent"
    const val SERVICE = "family.tv.brave.BraveAudioService"

    fun enabled(context: Context) = prefs(context).getBoolean(ENABLED, false)

    fun consented(context: Context) = prefs(context).getBoolean(CONSENT, false)

    fun armed(context: Context) = enabled(context) && consented(context)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(ENABLED, value).apply()
        if (!value) BraveAudioService.stop()
    }

    fun accept(context: Context) {
        prefs(context).edit().putBoolean(CONSENT, true).putBoolean(ENABLED, true).apply()
    }

    fun serviceEnabled(context: Context): Boolean {
        val manager = context.getSystemService(AccessibilityManager::class.java) ?: return false
        return manager
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { info ->
                val service = info.resolveInfo?.serviceInfo ?: return@any false
                // Only this app's own service matches, by package name and the fully qualified
                // class name in SERVICE; an entry without resolve or service info is skipped.
                service.packageName == context.packageName && service.name == SERVICE
            }
    }

    fun accessibilitySettings(): Intent =
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun prefs(context: Context): SharedPreferences = Store(context).prefs
}
