// Stand-in for Media3's IcyHeaders and IcyInfo: ICY response headers and in-stream title blocks.
package androidx.media3.extractor.metadata.icy

import androidx.media3.common.C
import androidx.media3.common.Metadata
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

class IcyHeaders(
    val bitrate: Int,
    val genre: String?,
    val name: String?,
    val url: String?,
    val isPublic: Boolean,
    val metadataInterval: Int,
) : Metadata.Entry {
    companion object {
        /** The icy-* response headers, or null when the server sent none. */
        @JvmStatic fun parse(responseHeaders: Map<String, List<String>>): IcyHeaders? {
            fun header(name: String) = responseHeaders[name]?.firstOrNull()?.trim()
            if (responseHeaders.keys.none { it.startsWith("icy-", ignoreCase = true) }) return null
            return IcyHeaders(
                header("icy-br")?.substringBefore(',')?.toIntOrNull()?.times(1000) ?: C.LENGTH_UNSET,
                header("icy-genre"),
                header("icy-name"),
                header("icy-url"),
                header("icy-pub") == "1",
                header("icy-metaint")?.toIntOrNull()?.takeIf { it > 0 } ?: C.LENGTH_UNSET,
            )
        }
    }
}

class IcyInfo(val rawMetadata: ByteArray, val title: String?, val url: String?) : Metadata.Entry {
    companion object {
        private val field = Regex("(.+?)='(.*?)';", RegexOption.DOT_MATCHES_ALL)

        /** Reads StreamTitle and StreamUrl from one metadata block (UTF-8, else ISO-8859-1; NUL padded). */
        internal fun decode(block: ByteArray): IcyInfo {
            var end = block.size
            while (end > 0 && block[end - 1] == 0.toByte()) end--
            val bytes = block.copyOf(end)
            val text = try {
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes)).toString()
            } catch (_: CharacterCodingException) {
                String(bytes, Charsets.ISO_8859_1)
            }
            var title: String? = null
            var url: String? = null
            field.findAll(text).forEach { match ->
                when (match.groupValues[1].trim().lowercase()) {
                    "streamtitle" -> title = match.groupValues[2]
                    "streamurl" -> url = match.groupValues[2]
                }
            }
            return IcyInfo(block, title, url)
        }
    }
}
