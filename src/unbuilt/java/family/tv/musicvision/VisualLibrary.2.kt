package family.tv.musicvision

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * Artist-image download over HTTPS from an allowed host only. Follows at most
 * two redirects (each re-checked against the host policy), caps the size and
 * confirms the bytes are an image.
 */
fun download(url: String, redirects: Int = 0): ByteArray? {
    // A malformed URL or one without a host returns null before any connection is opened.
    val host = runCatching { URI(url).host }.getOrNull() ?: return null
    if (!url.startsWith("https://") || !VisualPolicy.allowedImageHost(host)) return null
    val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
        // Redirects are handled manually so each hop goes back through the https and host checks
        // on the recursive call.
        instanceFollowRedirects = false
        setRequestProperty("User-Agent", "FamilyTV/1.0 (artist-image-lookup)")
    }
    try {
        val code = conn.responseCode
        // A third redirect falls through to the 2xx check and returns null.
        if (code in 300..399 && redirects < 2) {
            val loc = conn.getHeaderField("Location") ?: return null
            // A relative Location is resolved against the current URL. The result is still checked
            // for https on the next call.
            val next = if (loc.startsWith("https://")) loc else {
                try { URI(url).resolve(loc).toString() } catch (_: Throwable) { return null }
            }
            conn.disconnect()
            return download(next, redirects + 1)
        }
        if (code !in 200..299) return null
        val bytes = conn.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Reading stops once the total passes 1,500,000 bytes. This return leaves download
                // with null, and finally still disconnects.
                if (total > 1_500_000) return null
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
        return bytes.takeIf { imageBytes(it) }
    } finally {
        conn.disconnect()
    }
}

/** True when the bytes start with JPEG, PNG or WebP magic and are at least 1 KB. */
private fun imageBytes(bytes: ByteArray): Boolean {
    // Tiny responses are rejected as not a real image.
    if (bytes.size < 1024) return false
    val isJpeg = bytes.size > 2 && (bytes[0].toInt() and 0xFF) == 0xFF && (bytes[1].toInt() and 0xFF) == 0xD8
    val isPng = bytes.size > 4 && (bytes[0].toInt() and 0xFF) == 0x89 && bytes[1].toInt() == 0x50
    val isWebp = bytes.size > 12 && bytes[0].toInt() == 0x52 && bytes[1].toInt() == 0x49 &&
        bytes[8].toInt() == 0x57 && bytes[9].toInt() == 0x45
    return isJpeg || isPng || isWebp
}
