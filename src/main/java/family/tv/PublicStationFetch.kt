/*
 * Fetches a URL over HTTP or HTTPS for station lookups and refuses hosts that resolve to local or
 * private addresses. Redirects are followed by hand, so each hop's host is checked again before it
 * is contacted, for up to 21 attempts. The result holds the status, the raw content type and at
 * most 200,000 bytes of body decoded as UTF-8. Audio responses get an empty body.
 */
package family.tv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.util.Locale

object PublicStationFetch : StationFetcher {
    /**
     * Every address the name resolves to must be public. A single wildcard, loopback, link-local
     * or site-local address rejects the whole host.
     */
    private fun requirePublic(host: String) {
        InetAddress.getAllByName(host).forEach { address ->
            if (
                address.isAnyLocalAddress ||
                address.isLoopbackAddress ||
                address.isLinkLocalAddress ||
                address.isSiteLocalAddress
            ) {
                throw IOException("red privada")
            }
        }
    }

    override fun get(url: String): FetchBody {
        val host = URI(url).host ?: throw IOException("enlace")
        requirePublic(host)
        var target = URL(url)
        for (attempt in 0..20) {
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // Redirects are handled in the loop so that no hop reaches a host that hasn't been
            // checked.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "FamilyTV/0.4a")
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            // A redirect status without a Location header is returned as a normal response.
            if (status in setOf(301, 302, 303, 307, 308) && location != null) {
                val next = URL(target, location)
                val scheme = next.protocol.lowercase(Locale.ROOT)
                if (scheme != "http" && scheme != "https") throw IOException("enlace")
                val nextHost = next.host
                if (nextHost.isNullOrBlank()) throw IOException("enlace")
                requirePublic(nextHost)
                target = next
                continue
            }
            val contentType = connection.contentType.orEmpty()
            val audio = contentType.substringBefore(';').trim()
                .lowercase(Locale.ROOT).startsWith("audio/")
            val source = if (status in 200..299) connection.inputStream
            else connection.errorStream
            // Audio content is not read, so an endless stream is never drained. Non-2xx statuses
            // read the error stream, and when that stream is null the body is empty.
            val body = if (audio || source == null) "" else source.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (output.size() < 200_000) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // The last write is clipped to stop at exactly 200,000 bytes. For example,
                    // with 198,000 bytes buffered, a 4,096-byte read writes only 2,000.
                    output.write(
                        chunk,
                        0,
                        read.coerceAtMost(200_000 - output.size()),
                    )
                }
                output.toString("UTF-8")
            }
            return FetchBody(status, contentType, body)
        } finally {
            connection.disconnect()
        }
        }
        throw IOException("redirecciones")
    }
}
