/*
 * Supplies Media3 HLS playlist parsers that behave like the default ones, except for playlists
 * from one specific host. That host's text is first passed through HlsDateTimeRules.normalize.
 * Both factory methods wrap the default parser, so multivariant and media playlists get the same
 * treatment. For that host the whole playlist is buffered in memory before parsing.
 */
package family.tv

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

@UnstableApi
internal class PublisherPlaylistParsers : HlsPlaylistParserFactory {
    private val delegate = DefaultHlsPlaylistParserFactory()

    override fun createPlaylistParser(): ParsingLoadable.Parser<HlsPlaylist> =
        wrap(delegate.createPlaylistParser())

    override fun createPlaylistParser(
        multivariantPlaylist: HlsMultivariantPlaylist,
        previousMediaPlaylist: HlsMediaPlaylist?,
    ): ParsingLoadable.Parser<HlsPlaylist> = wrap(
        delegate.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist),
    )

    /**
     * The host match ignores case. Playlists from any other host stream straight into the default
     * parser.
     */
    private fun wrap(
        parser: ParsingLoadable.Parser<HlsPlaylist>,
    ): ParsingLoadable.Parser<HlsPlaylist> =
        ParsingLoadable.Parser { uri, input ->
            if (uri.host.equals("30a-tv.com", ignoreCase = true)) {
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val size = input.read(chunk)
                    if (size < 0) break
                    // Reading fails once the buffer would exceed 524,288 bytes. A playlist of
                    // exactly that size still passes.
                    if (buffer.size() + size > 512 * 1024)
                        throw IOException("HLS playlist exceeds syntax-repair bound")
                    buffer.write(chunk, 0, size)
                }
                // The text is decoded as UTF-8 and re-encoded by toByteArray, whose default
                // charset is UTF-8. The delegate then parses the normalized text from a fresh
                // stream.
                val playlist = HlsDateTimeRules.normalize(
                    uri.host,
                    buffer.toString("UTF-8"),
                ).toByteArray()
                parser.parse(uri, ByteArrayInputStream(playlist))
            } else {
                parser.parse(uri, input)
            }
        }
}
