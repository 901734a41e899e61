/*
 * Redacts credentials from messages, builds the MediaBrowser authorization header value, and
 * writes sanitized stage diagnostics to the Android log.
 */
package family.tv.jellyfin

import android.util.Log
import java.net.URLEncoder
import kotlin.text.Charsets

internal object JellyfinLog {
    fun safe(message: String, secret: String): String {
        // Keeps the key but masks its value up to the next & or whitespace, so token=abc&x=1
        // becomes token=[redacted]&x=1.
        var value = message.replace(Regex("(?i)(api_key|token|password|pw|playsessionid)=[^&\\s]+"), "$1=[redacted]")
        if (secret.isNotBlank()) value = value.replace(secret, "[redacted]")
        return value
    }

    fun authorization(token: String, deviceId: String): String {
        // Keeps only letters, digits and hyphens, at most 64 of them, and falls back to family-tv
        // when nothing remains.
        val safeDevice = deviceId.filter { it.isLetterOrDigit() || it == '-' }.take(64).ifBlank { "family-tv" }
        val fields = buildList {
            add(quoted("Client", "Family TV"))
            add(quoted("Device", "Family TV"))
            add(quoted("DeviceId", safeDevice))
            add(quoted("Version", "1.0.0"))
            if (token.isNotBlank()) add(quoted("Token", token))
        }
        return "MediaBrowser ${fields.joinToString(", ")}"
    }

    /**
     * URL-encodes the value and turns spaces into %20 rather than +, so "Family TV" becomes
     * "Family%20TV".
     */
    private fun quoted(key: String, value: String): String =
        "$key=\"${URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")}\""

    fun record(stage: String, code: Int, category: String) {
        val safeStage = stage.filter { it.isLetterOrDigit() || it == '-' }.take(24)
        val safeCategory = category.filter { it.isLetterOrDigit() || it == '-' }.take(24)
        Log.i("FamilyTvJellyfin", "stage=$safeStage http=$code category=$safeCategory")
    }
}
