// Stand-in for Media3's MediaSource, ProgressiveMediaSource, DefaultMediaSourceFactory,
// BehindLiveWindowException and UnrecognizedInputFormatException. A source reads what the player
// reports (status, ICY headers and titles, playlists); it decodes nothing.
package androidx.media3.exoplayer.source

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.ParserException
import androidx.media3.common.TrackGroup
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.extractor.metadata.icy.IcyHeaders
import androidx.media3.extractor.metadata.icy.IcyInfo
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.URLConnection

abstract class MediaSource internal constructor(val mediaItem: MediaItem) {
    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }

    /** Runs on a loading thread; throws what fails, reports the rest through [control]. */
    internal abstract fun load(control: LoadControl)

    internal val uri: Uri
        get() = mediaItem.localConfiguration?.uri ?: throw IOException("Media item has no URI")
}

/** What a source tells the player while it loads. */
internal interface LoadControl {
    /** False once the player has moved on; a source stops reading then. */
    val active: Boolean
    /** The player closes [dataSource] when it cancels the load. */
    fun opened(dataSource: DataSource)
    fun prepared(result: Prepared)
    fun metadata(metadata: Metadata)
}

internal class Prepared(
    val groups: List<TrackGroup>,
    val video: Boolean,
    val videoSize: VideoSize = VideoSize.UNKNOWN,
    val durationMs: Long = C.TIME_UNSET,
    val live: Boolean = false,
    val windowStartTimeMs: Long = C.TIME_UNSET,
    val headers: Metadata? = null,
)

class BehindLiveWindowException : IOException()

class UnrecognizedInputFormatException(message: String) : ParserException(message)

class ProgressiveMediaSource private constructor(
    mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : MediaSource(mediaItem) {
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory)
    }

    override fun load(control: LoadControl) {
        val uri = uri
        val dataSource = dataSourceFactory.createDataSource()
        control.opened(dataSource)
        try {
            val input = DataInputStream(BufferedInputStream(dataSource.open(uri, mapOf("Icy-MetaData" to "1"))))
            val headers = dataSource.responseHeaders
            val type = headers["Content-Type"]?.firstOrNull()?.substringBefore(';')?.trim()
                ?: URLConnection.guessContentTypeFromName(uri.lastPathSegment.orEmpty())
            // Sniffs the start of the data: markup, playlists and empty bodies are no media container.
            input.mark(16)
            val head = ByteArray(16)
            val size = input.read(head)
            input.reset()
            val text = if (size > 0) String(head, 0, size, Charsets.ISO_8859_1).trimStart() else ""
            if (text.isEmpty() || text.startsWith("<") || text.startsWith("#EXTM3U") || text.startsWith("[playlist]", true)) {
                throw UnrecognizedInputFormatException("None of the available extractors could read the stream.")
            }
            val icy = IcyHeaders.parse(headers)
            val video = type?.startsWith("video/") == true
            val audio = TrackGroup("audio", Format.Builder().setSampleMimeType(if (video || type?.startsWith("audio/") != true) "audio/unknown" else type).build())
            control.prepared(Prepared(listOf(audio), video, headers = icy?.let { Metadata(it) }))
            val interval = icy?.metadataInterval ?: C.LENGTH_UNSET
            if (interval <= 0) return
            // ICY streams interleave a metadata block (one length byte x 16) after every interval bytes.
            val skip = ByteArray(interval)
            while (control.active) {
                input.readFully(skip)
                val length = input.read()
                if (length < 0) break
                if (length == 0) continue
                val block = ByteArray(length * 16)
                input.readFully(block)
                control.metadata(Metadata(IcyInfo.decode(block)))
            }
        } finally {
            dataSource.close()
        }
    }
}

class DefaultMediaSourceFactory(private val context: Context) : MediaSource.Factory {
    /** HLS by MIME type or a .m3u8 path, as Media3 infers it; everything else is progressive. */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val configuration = mediaItem.localConfiguration
        val hls = configuration?.mimeType.equals("application/x-mpegURL", true) ||
            configuration?.uri?.path.orEmpty().endsWith(".m3u8", true)
        val data = DefaultDataSource.Factory(context)
        return if (hls) HlsMediaSource.Factory(data).createMediaSource(mediaItem)
        else ProgressiveMediaSource.Factory(data).createMediaSource(mediaItem)
    }
}
