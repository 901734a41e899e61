/*
 * Checks a typed server address and returns it trimmed, or null when it does not parse as a URI,
 * carries user info, has no host, or has a query naming a credential parameter. Plain http passes
 * only when allowLocalHttp is set and the host is loopback or a private IPv4 host; every other
 * address must be https.
 */
package family.tv.jellyfin

import java.net.URI

/** Accepts only explicit web addresses without embedded secrets. */
object JellyfinAddress {
    fun accept(raw: String, allowLocalHttp: Boolean = false): String? {
        val address = raw.trim().trimEnd(*charArrayOf())
        if (address.isBlank()) return null
        val uri = runCatching { URI(address) }.getOrNull() ?: return null
        if (uri.userInfo?.isBlank() == false) return null
        val host = uri.host?.lowercase().orEmpty().ifBlank { return null }
        val query = uri.rawQuery.orEmpty().lowercase()
        if (listOf("token", "api_key", "apikey", "password", "").any { query.contains("$it=") }) return null
        val localOrPrivate = host == "localhost" || host == "" || host == "::1" ||
            privateLan(host)
        return address.takeIf {
            uri.scheme == "https" || (allowLocalHttp && uri.scheme == "http" && localOrPrivate)
        }
    }

    private fun privateLan(host: String): Boolean {
        val parts = host.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 172 && parts[1] in 16..31)
    }
}
