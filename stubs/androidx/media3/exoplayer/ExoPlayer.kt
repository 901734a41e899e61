// Stand-in for Media3's ExoPlayer (with its Builder) and DecoderCounters: a player device that keeps its
// state and media items, loads through its media sources and tells its listeners on its looper; it
// decodes and draws nothing, and its position advances with the clock while playing.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadControl
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.Prepared
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ExoPlayer private constructor(private val sourceFactory: MediaSource.Factory) : Player {
    class Builder(private val context: Context) {
        private var factory: MediaSource.Factory? = null
        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) = apply { factory = mediaSourceFactory }
        fun build() = ExoPlayer(factory ?: DefaultMediaSourceFactory(context))
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val queue = ArrayDeque<() -> Unit>()
    private var sending = false
    private var released = false
    private var items = emptyList<MediaItem>()
    private var entry = 0
    private var source: MediaSource? = null
    private var load: Load? = null
    private var prepared: Prepared? = null
    private var state = Player.STATE_IDLE
    private var wantPlay = false
    private var error: PlaybackException? = null
    private var parameters = TrackSelectionParameters.DEFAULT
    private var videoSize = VideoSize.UNKNOWN
    private var firstFrame = false
    private var heldMetadata: Metadata? = null
    private var positionMs = 0L
    private var playedMs = 0L
    private var playingSince = -1L
    /**
     * The counts come from play time, 30 per second for video and 48000/1024 for audio, rather
     * than from decoded buffers as in ExoPlayer; 2 s of playback gives 60 and 93.
     */
    private val videoCounters = DecoderCounters { (playedNow() * 30 / 1000).toInt() }
    private val audioCounters = DecoderCounters { (playedNow() * 48 / 1024).toInt() }
    private val endCheck = Runnable {
        if (isPlaying && duration != C.TIME_UNSET && currentPosition >= duration) change {
            positionMs = duration
            state = Player.STATE_ENDED
        }
    }

    override val playbackState: Int get() = state
    /**
     * Playback suppression is never weighed, while ExoPlayer also needs the suppression reason to
     * be none.
     */
    override val isPlaying: Boolean get() = wantPlay && state == Player.STATE_READY
    override var playWhenReady: Boolean
        get() = wantPlay
        set(value) = change { wantPlay = value }
    override var volume: Float = 1f
        set(value) { field = value.coerceIn(0f, 1f) }
    /**
     * Only stored, so playback never repeats here, unlike Media3 with REPEAT_MODE_ONE or
     * REPEAT_MODE_ALL.
     */
    override var repeatMode: Int = Player.REPEAT_MODE_OFF
    override val playerError: PlaybackException? get() = error
    override val currentMediaItem: MediaItem? get() = items.firstOrNull()
    override val currentMediaItemIndex: Int get() = 0
    override val currentPosition: Long
        get() = (positionMs + sincePlaying()).let { if (duration == C.TIME_UNSET) it else minOf(it, duration) }
    override val duration: Long get() = prepared?.durationMs ?: C.TIME_UNSET
    override val isCurrentMediaItemLive: Boolean get() = prepared?.live == true
    override val currentTimeline: Timeline
        get() = if (items.isEmpty()) Timeline.EMPTY else Timeline(items.indices.map { index ->
            Timeline.Window().apply { if (index == 0) prepared?.let { windowStartTimeMs = it.windowStartTimeMs } }
        })
    override val currentTracks: Tracks get() = tracks()
    override var trackSelectionParameters: TrackSelectionParameters
        get() = parameters
        set(value) = change { parameters = value }
    /**
     * Always empty, while ExoPlayer reports the cues of the selected text track.
     */
    val currentCues: CueGroup get() = CueGroup.EMPTY_TIME_ZERO
    val videoDecoderCounters: DecoderCounters? get() = videoCounters.takeIf { prepared?.video == true }
    val audioDecoderCounters: DecoderCounters? get() = audioCounters.takeIf { prepared != null }

    @JvmName("setVolumeLevel")
    fun setVolume(volume: Float) {
        this.volume = volume
    }

    /**
     * Ignored, while ExoPlayer holds a wake lock, and for network mode a Wi-Fi lock too, while
     * playing.
     */
    fun setWakeMode(wakeMode: Int) {}

    /**
     * Ignored, while ExoPlayer applies the attributes and, when asked, manages audio focus.
     */
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {}

    /**
     * Ignored, while ExoPlayer pauses on audio becoming noisy when this is true.
     */
    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) {}

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem) = setMediaSource(sourceFactory.createMediaSource(mediaItem))

    fun setMediaSource(mediaSource: MediaSource) = change {
        replace(listOf(mediaSource.mediaItem), mediaSource)
        // A prepared player loads the new item at once; an idle one waits for prepare.
        if (state != Player.STATE_IDLE) startLoad(mediaSource)
    }

    override fun clearMediaItems() {
        if (items.isEmpty()) return
        change {
            replace(emptyList(), null)
            if (state != Player.STATE_IDLE) state = Player.STATE_ENDED
        }
    }

    override fun prepare() {
        if (state != Player.STATE_IDLE) return
        change {
            error = null
            source?.let(::startLoad) ?: run { state = Player.STATE_ENDED }
        }
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun stop() = change {
        cancelLoad()
        prepared = null
        error = null
        state = Player.STATE_IDLE
    }

    /**
     * No buffering state is reported, and an ended player turns ready at once; ExoPlayer passes
     * through buffering on a seek while prepared.
     */
    override fun seekTo(positionMs: Long) = change {
        this.positionMs = positionMs.coerceAtLeast(0)
        if (state == Player.STATE_ENDED && prepared != null) state = Player.STATE_READY
    }

    override fun release() {
        if (released) return
        cancelLoad()
        released = true
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        queue.clear()
        state = Player.STATE_IDLE
    }

    private fun replace(newItems: List<MediaItem>, newSource: MediaSource?) {
        cancelLoad()
        items = newItems
        source = newSource
        entry += 1
        prepared = null
        firstFrame = false
        heldMetadata = null
        positionMs = 0
        playedMs = 0
    }

    private fun startLoad(mediaSource: MediaSource) {
        cancelLoad()
        prepared = null
        state = Player.STATE_BUFFERING
        load = Load(mediaSource).also { it.start() }
    }

    private fun cancelLoad() {
        load?.cancel()
        load = null
    }

    private fun sincePlaying() = if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0

    private fun playedNow() = playedMs + sincePlaying()

    /** Applies [block], then reports each change to the listeners as Media3 would. */
    private fun change(block: () -> Unit) {
        if (released) return
        if (playingSince >= 0) {
            val played = SystemClock.elapsedRealtime() - playingSince
            positionMs += played
            playedMs += played
            playingSince = -1
        }
        val beforeEntry = entry
        val beforeError = error
        val beforeTracks = tracks()
        val beforeMetadata = currentMediaItem?.mediaMetadata ?: MediaMetadata.EMPTY
        val beforeState = state
        val beforeWant = wantPlay
        val beforePlaying = isPlaying
        val beforeSize = videoSize
        block()
        val playing = isPlaying
        if (playing) playingSince = SystemClock.elapsedRealtime()
        handler.removeCallbacks(endCheck)
        if (playing && duration != C.TIME_UNSET) handler.postDelayed(endCheck, (duration - positionMs).coerceAtLeast(0))

        val events = mutableListOf<(Player.Listener) -> Unit>()
        val item = currentMediaItem
        if (entry != beforeEntry) {
            events += { it.onMediaItemTransition(item, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
        }
        error?.takeIf { it !== beforeError }?.let { e -> events += { it.onPlayerError(e) } }
        tracks().takeIf { it != beforeTracks }?.let { t -> events += { it.onTracksChanged(t) } }
        (item?.mediaMetadata ?: MediaMetadata.EMPTY).takeIf { it != beforeMetadata }?.let { m ->
            events += { it.onMediaMetadataChanged(m) }
        }
        val newState = state
        if (newState != beforeState) events += { it.onPlaybackStateChanged(newState) }
        if (wantPlay != beforeWant) events += {} // told through onEvents alone
        if (playing != beforePlaying) events += { it.onIsPlayingChanged(playing) }
        val size = videoSize
        if (size != beforeSize) events += { it.onVideoSizeChanged(size) }
        // This fires on the first play of a video source even though nothing is drawn, while
        // ExoPlayer needs a surface and a decoded frame.
        if (playing && prepared?.video == true && !firstFrame) {
            firstFrame = true
            events += { it.onRenderedFirstFrame() }
        }
        // Timed metadata that arrived while paused is rendered once playback runs again.
        if (playing) heldMetadata?.let { m ->
            heldMetadata = null
            events += { it.onMetadata(m) }
        }
        send(events)
    }

    /** Listener calls made from inside a listener wait until the current batch is done. */
    private fun send(events: List<(Player.Listener) -> Unit>) {
        if (events.isEmpty()) return
        queue.addLast {
            events.forEach { call -> listeners.forEach(call) }
            // Events carries no flags here, while Media3's Events names the events in the batch.
            listeners.forEach { it.onEvents(this, Player.Events()) }
        }
        if (sending) return
        sending = true
        try {
            while (queue.isNotEmpty()) queue.removeFirst()()
        } finally {
            sending = false
        }
    }

    private fun deliver(metadata: Metadata) {
        if (isPlaying) send(listOf({ it.onMetadata(metadata) })) else heldMetadata = metadata
    }

    private fun fail(cause: Throwable) = change {
        cancelLoad()
        prepared = null
        error = PlaybackException(cause.message, cause, errorCode(cause))
        state = Player.STATE_IDLE
    }

    private fun tracks(): Tracks {
        val groups = prepared?.groups ?: return Tracks.EMPTY
        val chosen = groups.map { it.type }.distinct().mapNotNull { type -> select(type, groups.filter { it.type == type }) }.toMap()
        return Tracks(groups.map { group ->
            Tracks.Group(group, IntArray(group.length) { C.FORMAT_HANDLED }, BooleanArray(group.length) { chosen[group] == it })
        })
    }

    /** The track a type plays: an override, else the first one; text only in a preferred or undetermined language. */
    private fun select(type: Int, groups: List<TrackGroup>): Pair<TrackGroup, Int>? {
        if (type in parameters.disabledTrackTypes) return null
        parameters.overrides.values.firstOrNull { it.mediaTrackGroup in groups }?.let { override ->
            return override.trackIndices.firstOrNull()?.let { override.mediaTrackGroup to it }
        }
        if (type != C.TRACK_TYPE_TEXT) return groups.first() to 0
        val preferred = parameters.preferredTextLanguages.map(::languageCode)
        fun language(group: TrackGroup) = group.getFormat(0).language?.takeUnless { it.isBlank() || it == "und" }?.let(::languageCode)
        val match = groups.firstOrNull { language(it) in preferred }
            ?: groups.firstOrNull { parameters.selectUndeterminedTextLanguage && language(it) == null }
        return match?.let { it to 0 }
    }

    private fun languageCode(tag: String): String =
        Locale.forLanguageTag(tag.replace('_', '-')).let { runCatching { it.isO3Language }.getOrNull() ?: it.language }

    private fun errorCode(cause: Throwable): Int = when (cause) {
        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        is HttpDataSource.HttpDataSourceException ->
            if (cause.cause is SocketTimeoutException) PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            else PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        is FileNotFoundException -> PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        is SecurityException -> PlaybackException.ERROR_CODE_IO_NO_PERMISSION
        is UnrecognizedInputFormatException -> PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        is ParserException -> PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
        is BehindLiveWindowException -> PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
        is IOException -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        else -> PlaybackException.ERROR_CODE_UNSPECIFIED
    }

    /** One load of the current source on its own thread; results count only while it is the player's load. */
    private inner class Load(private val mediaSource: MediaSource) : LoadControl {
        @Volatile override var active = true
            private set
        @Volatile private var dataSource: DataSource? = null

        fun start() {
            thread(isDaemon = true, name = "ExoPlayer:Loader") {
                try {
                    mediaSource.load(this)
                } catch (e: Throwable) {
                    handler.post { if (load === this) fail(e) }
                }
            }
        }

        fun cancel() {
            active = false
            dataSource?.let { runCatching { it.close() } }
        }

        override fun opened(dataSource: DataSource) {
            this.dataSource = dataSource
            if (!active) runCatching { dataSource.close() }
        }

        override fun prepared(result: Prepared) {
            handler.post {
                if (load !== this) return@post
                change {
                    prepared = result
                    if (result.videoSize != VideoSize.UNKNOWN) videoSize = result.videoSize
                    state = Player.STATE_READY
                }
                result.headers?.let { headers -> send(listOf({ it.onMetadata(headers) })) }
            }
        }

        override fun metadata(metadata: Metadata) {
            handler.post { if (load === this) deliver(metadata) }
        }
    }
}

class DecoderCounters internal constructor(private val rendered: () -> Int) {
    var renderedOutputBufferCount = 0

    /** Brings the counters up to the playback time rendered so far. */
    fun ensureUpdated() {
        renderedOutputBufferCount = rendered()
    }
}
