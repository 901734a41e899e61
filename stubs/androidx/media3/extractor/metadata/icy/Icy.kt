// Stand-in for Media3's IcyHeaders and IcyInfo: ICY response headers and in-stream title blocks.
package androidx.media3.extractor.metadata.icy

import androidx.media3.common.C
import androidx.media3.common.Metadata
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

class IcyHeaders(val metadataInterval: Int) : Metadata.Entry {
    companion object {
        /** The icy-* response headers, or null when the server sent none. */
        @JvmStatic fun parse(responseHeaders: Map<String, List<String>>): IcyHeaders? {
            if (responseHeaders.keys.none { it.startsWith("icy-", ignoreCase = true) }) return null
            return IcyHeaders(responseHeaders["icy-metaint"]?.firstOrNull()?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: C.LENGTH_UNSET)
        }
    }
}

class IcyInfo(val title: String?) : Metadata.Entry {
    companion object {
        private val field = Regex("(.+?)='(.*?)';", RegexOption.DOT_MATCHES_ALL)

        /** Reads StreamTitle from one metadata block (UTF-8, else ISO-8859-1; NUL padded). */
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
            return IcyInfo(field.findAll(text).lastOrNull { it.groupValues[1].trim().equals("streamtitle", true) }?.groupValues?.get(2))
        }
    }
}
