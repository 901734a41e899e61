/*
 * Reads and writes download settings kept in SharedPreferences: an authorization flag, a target
 * quality and a storage folder. Each read falls back to a default when its key is unset.
 */
package family.tv.musicvision

import android.content.Context
import android.content.SharedPreferences
import java.io.File

class MusicVisionDownloadGate(private val prefs: SharedPreferences) {
    fun authorized(): Boolean = prefs.getBoolean(PREF_AUTHORIZED, false)
    fun authorize(value: Boolean) { prefs.edit().putBoolean(PREF_AUTHORIZED, value).apply() }
    fun targetQuality(): String = prefs.getString(PREF_QUALITY, "720p") ?: "720p"
    fun storageDir(context: Context): File {
        val saved = prefs.getString(PREF_STORAGE, null)
        // A missing or blank saved path falls back to a videos subfolder under the app's external
        // files directory.
        return if (saved.isNullOrBlank()) File(context.getExternalFilesDir(null), "musicvision/videos") else File(saved)
    }
    companion object {
        const val PREF_AUTHORIZED = "musicvision.downloadAuthorized"
        const val PREF_QUALITY = "musicvision.downloadQuality"
        const val PREF_STORAGE = "musicvision.storageDir"
    }
}
