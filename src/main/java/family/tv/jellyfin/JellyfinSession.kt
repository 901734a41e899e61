/*
 * Persists the token as UTF-8 bytes in jellyfin-session.bin under the app's files directory; read
 * returns an empty string when no file exists, and clear deletes it.
 */
package family.tv.jellyfin

import android.content.Context
import java.io.File
import kotlin.text.Charsets

internal object JellyfinSession {
    fun file(context: Context): File = File(context.filesDir, "jellyfin-session.bin")

    fun save(context: Context, token: String) {
        file(context).writeBytes(token.toByteArray(Charsets.UTF_8))
    }

    fun read(context: Context): String {
        val saved = file(context)
        if (!saved.isFile) return ""
        return String(saved.readBytes(), Charsets.UTF_8)
    }

    fun clear(context: Context) {
        file(context).delete()
    }
}
