// Stand-in for Media3's HLS playlists (HlsPlaylist, HlsMultivariantPlaylist, HlsMediaPlaylist),
// HlsPlaylistParserFactory and DefaultHlsPlaylistParserFactory, with a small playlist parser.
package androidx.media3.exoplayer.hls.playlist

import android.net.Uri
import androidx.media3.common.ParserException
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.net.URI
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

/**
 * parse() requires the #EXTM3U header and resolves each URI line against the playlist's own URI.
 * It yields a multivariant playlist when any EXT-X-STREAM-INF tag appears, and otherwise a media
 * playlist whose start time is the first EXT-X-PROGRAM-DATE-TIME minus the segment time before it.
 */
abstract class HlsPlaylist

class HlsMultivariantPlaylist(
    val variants: List<Variant>,
    val audios: List<Rendition>,
    val subtitles: List<Rendition>,
) : HlsPlaylist() {
    class Variant(val url: Uri, val width: Int, val height: Int, val codecs: String?)
    class Rendition(val groupId: String, val name: String, val language: String?)
}

class HlsMediaPlaylist(
    val segments: List<Segment>,
    val hasEndTag: Boolean,
    val hasProgramDateTime: Boolean,
    /** Wall-clock start of the first segment, from EXT-X-PROGRAM-DATE-TIME; 0 without it. */
    val startTimeUs: Long,
) : HlsPlaylist() {
    class Segment(val url: String, val durationUs: Long)

    val durationUs: Long get() = segments.sumOf { it.durationUs }
}

interface HlsPlaylistParserFactory {
    fun createPlaylistParser(): ParsingLoadable.Parser<HlsPlaylist>
    fun createPlaylistParser(
        multivariantPlaylist: HlsMultivariantPlaylist,
        previousMediaPlaylist: HlsMediaPlaylist?,
    ): ParsingLoadable.Parser<HlsPlaylist>
}

class DefaultHlsPlaylistParserFactory : HlsPlaylistParserFactory {
    override fun createPlaylistParser(): ParsingLoadable.Parser<HlsPlaylist> = ParsingLoadable.Parser(::parse)

    /**
     * Both arguments are ignored, unlike in Media3's factory, which passes them to the parser it
     * builds.
     */
    override fun createPlaylistParser(
        multivariantPlaylist: HlsMultivariantPlaylist,
        previousMediaPlaylist: HlsMediaPlaylist?,
    ): ParsingLoadable.Parser<HlsPlaylist> = ParsingLoadable.Parser(::parse)

    private companion object {
        val attribute = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

        fun attributes(line: String): Map<String, String> =
            attribute.findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].trim('"') }

        fun parse(uri: Uri, input: java.io.InputStream): HlsPlaylist {
            val lines = input.bufferedReader().readLines().map(String::trim).filter(String::isNotEmpty)
            if (lines.firstOrNull()?.startsWith("#EXTM3U") != true) {
                throw UnrecognizedInputFormatException("Input does not start with the #EXTM3U header.")
            }
            val base = uri.toString()
            fun resolve(path: String) = URI(base).resolve(path).toString()
            return if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) multivariant(lines, ::resolve)
            else media(lines, ::resolve)
        }

        fun multivariant(lines: List<String>, resolve: (String) -> String): HlsMultivariantPlaylist {
            val variants = mutableListOf<HlsMultivariantPlaylist.Variant>()
            val audios = mutableListOf<HlsMultivariantPlaylist.Rendition>()
            val subtitles = mutableListOf<HlsMultivariantPlaylist.Rendition>()
            var pending: Map<String, String>? = null
            for (line in lines) {
                when {
                    line.startsWith("#EXT-X-STREAM-INF") -> pending = attributes(line)
                    line.startsWith("#EXT-X-MEDIA:") -> {
                        val a = attributes(line)
                        val rendition = HlsMultivariantPlaylist.Rendition(a["GROUP-ID"].orEmpty(), a["NAME"].orEmpty(), a["LANGUAGE"])
                        // Renditions of any other TYPE, such as VIDEO or CLOSED-CAPTIONS, are
                        // dropped, whereas Media3's multivariant playlist keeps them in their own
                        // lists.
                        when (a["TYPE"]) {
                            "AUDIO" -> audios += rendition
                            "SUBTITLES" -> subtitles += rendition
                        }
                    }
                    !line.startsWith("#") && pending != null -> {
                        val a = pending
                        val size = a["RESOLUTION"]?.split('x')?.mapNotNull(String::toIntOrNull)
                        variants += HlsMultivariantPlaylist.Variant(Uri.parse(resolve(line)), size?.getOrNull(0) ?: 0, size?.getOrNull(1) ?: 0, a["CODECS"])
                        pending = null
                    }
                }
            }
            return HlsMultivariantPlaylist(variants, audios, subtitles)
        }

        fun media(lines: List<String>, resolve: (String) -> String): HlsMediaPlaylist {
            val segments = mutableListOf<HlsMediaPlaylist.Segment>()
            var endTag = false
            var startUs: Long? = null
            var durationUs = 0L
            var relativeUs = 0L
            for (line in lines) {
                when {
                    line.startsWith("#EXT-X-ENDLIST") -> endTag = true
                    line.startsWith("#EXTINF:") -> durationUs =
                        ((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1_000_000).toLong()
                    line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") ->
                        if (startUs == null) startUs = dateTimeMs(line.substringAfter(':')) * 1000 - relativeUs
                    !line.startsWith("#") -> {
                        segments += HlsMediaPlaylist.Segment(resolve(line), durationUs)
                        relativeUs += durationUs
                        durationUs = 0L
                    }
                }
            }
            return HlsMediaPlaylist(segments, endTag, startUs != null, startUs ?: 0L)
        }

        /** xs:dateTime, with or without an offset (UTC then); anything else is a malformed playlist. */
        fun dateTimeMs(value: String): Long = try {
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (e: DateTimeParseException) {
                throw ParserException("Couldn't parse date-time: $value", e)
            }
        }
    }
}
