// Stand-in for Media3's MediaItem, MediaMetadata, Metadata, AudioAttributes, VideoSize, Timeline, C,
// PlaybackException and ParserException.
package androidx.media3.common

import android.net.Uri
import java.io.IOException

class MediaItem private constructor(
    val mediaId: String,
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
) {
    class LocalConfiguration internal constructor(val uri: Uri, val mimeType: String?)

    /** A side-loaded subtitle file; the app builds none, so the items it passes carry none. */
    class SubtitleConfiguration private constructor()

    class Builder {
        private var mediaId = DEFAULT_MEDIA_ID
        private var uri: Uri? = null
        private var mimeType: String? = null
        private var metadata = MediaMetadata.EMPTY
        fun setUri(uri: String?) = apply { this.uri = uri?.let(Uri::parse) }
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        /**
         * The list is dropped, while Media3 keeps it in localConfiguration.subtitleConfigurations.
         */
        fun setSubtitleConfigurations(subtitleConfigurations: List<SubtitleConfiguration>) = this
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it, mimeType) }, metadata)
    }

    companion object {
        private const val DEFAULT_MEDIA_ID = ""
        @JvmStatic fun fromUri(uri: String): MediaItem = Builder().setUri(uri).build()
    }
}

data class MediaMetadata(val title: CharSequence?, val artist: CharSequence?, val albumArtist: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        /**
         * albumArtist always comes out null, while Media3's builder can set it.
         */
        fun build() = MediaMetadata(title, artist, null)
    }

    companion object {
        @JvmField val EMPTY = MediaMetadata(null, null, null)
    }
}

/** Timed metadata read from the stream (ICY headers and titles, ID3 frames). */
class Metadata(vararg entries: Entry) {
    interface Entry

    private val entries = entries.toList()
    fun length(): Int = entries.size
    operator fun get(index: Int): Entry = entries[index]
}

/** The player is given them and reads none of them. */
class AudioAttributes private constructor() {
    class Builder {
        /**
         * Usage and content type are ignored, while Media3's builder stores them in the built
         * attributes.
         */
        fun setUsage(usage: Int) = this
        fun setContentType(contentType: Int) = this
        fun build() = AudioAttributes()
    }
}

data class VideoSize(val width: Int, val height: Int, val pixelWidthHeightRatio: Float = 1f) {
    companion object {
        @JvmField val UNKNOWN = VideoSize(0, 0)
    }
}

/** One window per media item; only the current one knows its live start time. */
open class Timeline internal constructor(private val windows: List<Window>) {
    class Window {
        var windowStartTimeMs: Long = C.TIME_UNSET
    }

    /** Throws IndexOutOfBoundsException for an index outside the timeline. */
    fun getWindow(windowIndex: Int, window: Window): Window {
        val source = windows[windowIndex]
        window.windowStartTimeMs = source.windowStartTimeMs
        return window
    }

    companion object {
        @JvmField val EMPTY = Timeline(emptyList())
    }
}

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
    const val TRACK_TYPE_UNKNOWN = -1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val WAKE_MODE_NETWORK = 2
    const val FORMAT_HANDLED = 4
}

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    /**
     * Only the ten codes listed here have names, and any other code gives "invalid error code";
     * Media3 names every code it defines.
     */
    val errorCodeName: String get() = names[errorCode] ?: "invalid error code"

    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_IO_NO_PERMISSION = 2006
        const val ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003

        private val names = mapOf(
            ERROR_CODE_UNSPECIFIED to "ERROR_CODE_UNSPECIFIED",
            ERROR_CODE_BEHIND_LIVE_WINDOW to "ERROR_CODE_BEHIND_LIVE_WINDOW",
            ERROR_CODE_IO_UNSPECIFIED to "ERROR_CODE_IO_UNSPECIFIED",
            ERROR_CODE_IO_NETWORK_CONNECTION_FAILED to "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED",
            ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT to "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT",
            ERROR_CODE_IO_BAD_HTTP_STATUS to "ERROR_CODE_IO_BAD_HTTP_STATUS",
            ERROR_CODE_IO_FILE_NOT_FOUND to "ERROR_CODE_IO_FILE_NOT_FOUND",
            ERROR_CODE_IO_NO_PERMISSION to "ERROR_CODE_IO_NO_PERMISSION",
            ERROR_CODE_PARSING_MANIFEST_MALFORMED to "ERROR_CODE_PARSING_MANIFEST_MALFORMED",
            ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED to "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED",
        )
    }
}

/** Malformed or unsupported media data (here: an HLS playlist that does not parse). */
open class ParserException(message: String?, cause: Throwable? = null) : IOException(message, cause)
