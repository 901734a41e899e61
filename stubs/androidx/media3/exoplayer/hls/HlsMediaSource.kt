// Stand-in for Media3's HlsMediaSource: fetches the playlists through the given parser factory and
// reports tracks, live window and duration; it fetches no segments.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.TrackGroup
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.source.LoadControl
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.Prepared
import androidx.media3.exoplayer.upstream.ParsingLoadable

/**
 * Fetches the first playlist and, when it is multivariant, the first variant's media playlist,
 * each on its own data source handed to the control, then reports one Prepared result.
 */
class HlsMediaSource private constructor(
    mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val parserFactory: HlsPlaylistParserFactory,
) : MediaSource(mediaItem) {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private var parserFactory: HlsPlaylistParserFactory = DefaultHlsPlaylistParserFactory()
        fun setPlaylistParserFactory(playlistParserFactory: HlsPlaylistParserFactory) =
            apply { parserFactory = playlistParserFactory }
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory, parserFactory)
    }

    override fun load(control: LoadControl) {
        // Each playlist is fetched only once, so the live window never moves; Media3 keeps
        // reloading a live media playlist while it plays.
        val first = fetch(control, uri, parserFactory.createPlaylistParser())
        val multivariant = first as? HlsMultivariantPlaylist
        // The first variant is played, as an adaptive player starts on one before it measures bandwidth.
        val variant = multivariant?.let { it.variants.firstOrNull() ?: throw ParserException("No variant in playlist") }
        val media = (if (multivariant == null) first else fetch(control, variant!!.url, parserFactory.createPlaylistParser(multivariant, null)))
            as? HlsMediaPlaylist ?: throw ParserException("Expected a media playlist")
        // Audio renditions always get audio/mp4a-latm, whatever the CODECS attribute says, whereas
        // Media3 derives the audio type from the codecs.
        val audios = multivariant?.audios.orEmpty().map { group("audio", "audio/mp4a-latm", it) }
            .ifEmpty { listOf(TrackGroup("audio", Format.Builder().setSampleMimeType("audio/mp4a-latm").build())) }
        val texts = multivariant?.subtitles.orEmpty().map { group("text", "text/vtt", it) }
        val video = if (variant != null) variant.width > 0 || Regex("avc|hvc|hev|vp0?9|av01|dvh").containsMatchIn(variant.codecs.orEmpty())
        else media.segments.none { segment -> audioOnly.any { segment.url.substringBefore('?').endsWith(it, true) } }
        control.prepared(
            Prepared(
                audios + texts,
                video,
                videoSize = if (variant != null && variant.width > 0) VideoSize(variant.width, variant.height) else VideoSize.UNKNOWN,
                durationMs = if (media.hasEndTag) media.durationUs / 1000 else C.TIME_UNSET,
                live = !media.hasEndTag,
                windowStartTimeMs = if (media.hasProgramDateTime) media.startTimeUs / 1000 else C.TIME_UNSET,
            ),
        )
    }

    private fun fetch(control: LoadControl, uri: Uri, parser: ParsingLoadable.Parser<HlsPlaylist>): HlsPlaylist {
        val dataSource = dataSourceFactory.createDataSource()
        control.opened(dataSource)
        try {
            return dataSource.open(uri).use { parser.parse(uri, it) }
        } finally {
            dataSource.close()
        }
    }

    private fun group(kind: String, mime: String, rendition: HlsMultivariantPlaylist.Rendition) = TrackGroup(
        "$kind:${rendition.groupId}:${rendition.name}",
        Format.Builder().setId(rendition.name).setLabel(rendition.name).setLanguage(rendition.language).setSampleMimeType(mime).build(),
    )

    private companion object {
        val audioOnly = listOf(".aac", ".mp3", ".ac3", ".ec3", ".m4a")
    }
}
