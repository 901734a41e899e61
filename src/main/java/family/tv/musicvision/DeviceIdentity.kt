/*
 * Gives the device a random UUID saved under PREF_ID and reused on later calls, plus a label built
 * from the manufacturer and model.
 */
package family.tv.musicvision

import android.content.Context
import android.os.Build
import family.tv.Store
import java.util.UUID

object DeviceIdentity {
    const val PREF_ID = "musicvision.deviceId"

    fun getOrCreate(context: Context): String {
        val prefs = Store(context).prefs
        // A blank stored value counts as missing, so a new UUID replaces it.
        prefs.getString(PREF_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(PREF_ID, generated).apply()
        return generated
    }

    fun modelLabel(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Android" }
}
