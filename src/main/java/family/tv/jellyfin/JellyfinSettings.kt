/*
 * Keeps the server address under the jellyfin.server preference, read as empty when unset.
 */
package family.tv.jellyfin

import android.content.SharedPreferences

object JellyfinSettings {
    const val SERVER = "jellyfin.server"

    fun read(prefs: SharedPreferences): String = prefs.getString(SERVER, "").orEmpty()

    fun save(prefs: SharedPreferences, raw: String, allowLocalHttp: Boolean = false): Boolean {
        // Stores nothing and returns false when JellyfinAddress.accept rejects the input.
        val accepted = JellyfinAddress.accept(raw, allowLocalHttp) ?: return false
        prefs.edit().putString(SERVER, accepted).apply()
        return true
    }
}
