/*
 * Holds one process-wide ExoPlayer that serves both music video previews and authorized Jellyfin
 * direct play, and mirrors its state into Compose-observable fields. Screens call attach and
 * detach to count surfaces, and bind and unbind to hand the player to one PlayerView at a time.
 * handle applies a VideoAudioStep by updating the session, volume, audio focus and preview media,
 * and by pausing or resuming radio through the bridge. The player listener turns callbacks into
 * VideoAudioSession events and feeds them back through handle, so every transition takes that
 * path. openAuthorized plays a checked Jellyfin URL with header auth and retries once on a
 * recoverable error.
 */
package family.tv.musicvision

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.ui.PlayerView
import family.tv.jellyfin.JellyfinAddress
import family.tv.jellyfin.JellyfinCatalog
import family.tv.jellyfin.JellyfinLog

object MusicVisionPlayerHost {
    /**
     * Starts as VIDEO_UNAVAILABLE and is replaced by handle, openAuthorized, stopAuthorized and
     * release.
     */
    var session by mutableStateOf(VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE))
    /**
     * -1 means unknown. It is set only from a positive player duration and is reset on a preview
     * reload or on release.
     */
    var durationMs by mutableStateOf(-1L)
    /**
     * 0f means unknown. Otherwise it is width times pixel ratio over height, so 1920x1080 with
     * ratio 1 gives about 1.78.
     */
    var contentAspect by mutableStateOf(0f)
    var playing by mutableStateOf(false)
    /**
     * While true, rememberUrls and syncSong do nothing, so the URL list and song keys stay frozen.
     */
    var holdingAudio by mutableStateOf(false)
    var heldUrls by mutableStateOf(emptyList<String>())
    /**
     * suppressedKey and endedKey are song keys that accepts refuses; empty means none.
     */
    var suppressedKey by mutableStateOf("")
    var endedKey by mutableStateOf("")
    /**
     * "jellyfin" marks authorized playback; otherwise it is the song key of the last preview
     * reload.
     */
    var mediaKey by mutableStateOf("")
    var loadedUrl by mutableStateOf("")
    var playbackNotice by mutableStateOf("")
    // Shown during Jellyfin playback: Connecting, Buffering, Playing or Ended.
    var playbackPhase by mutableStateOf("")

    private var player: ExoPlayer? = null
    private var bound: PlayerView? = null
    /**
     * Counts attach calls not yet matched by detach, and never goes below 0.
     */
    private var surfaces = 0
    /**
     * Bumped by attach, detach and release; a deferred release runs only if the token is
     * unchanged.
     */
    private var releaseToken = 0
    /**
     * Last focus flag applied, so holdFocus can skip repeated setAudioAttributes calls.
     */
    private var focusedAudio = false
    /**
     * Invoked with true to pause radio and with false to resume it.
     */
    private var bridge: ((Boolean) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    // A failing Jellyfin URL retries once when the error looks recoverable.
    private var jellyfinAttempts = 0
    /**
     * The last Jellyfin URL and header are kept so onPlayerError can reopen them.
     */
    private var jellyfinUrl = ""
    private var jellyfinHeader = ""

    /**
     * Returns the current player without creating one.
     */
    fun peek(): ExoPlayer? = player

    fun setBridge(next: (Boolean) -> Unit) {
        bridge = next
    }

    fun attach(context: Context): ExoPlayer {
        // Bumping the token cancels any release that detach has posted but not yet run.
        releaseToken += 1
        surfaces += 1
        return ensure(context.applicationContext)
    }

    fun detach() {
        surfaces = (surfaces - 1).coerceAtLeast(0)
        // No release is needed while a surface, Jellyfin or active video audio still holds the
        // player.
        if (retainPlayback(surfaces, mediaKey, session.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE)) return
        val token = ++releaseToken
        // The post runs after current main-thread work. If attach ran in between, the token
        // differs and release is skipped, and retention is checked again.
        handler.post { if (token == releaseToken && !retainPlayback(surfaces, mediaKey, session.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE)) release() }
    }

    fun bind(view: PlayerView) {
        val current = bound
        // Reassigning on the same view picks up a player recreated since the last bind.
        if (current === view) {
            view.player = player
            return
        }
        // Clears the previous view so that only one PlayerView renders the player.
        current?.player = null
        bound = view
        view.player = player
    }

    fun unbind(view: PlayerView) {
        // A stale view cannot unbind the current one.
        if (bound === view) {
            view.player = null
            bound = null
        }
    }

    fun rememberUrls(urls: List<String>) {
        if (!holdingAudio) heldUrls = urls
    }

    // Clears an ended or suppressed key once a different song comes up.
    fun syncSong(songKey: String) {
        // While audio is held, keys are kept even if the song changes.
        if (holdingAudio) return
        if (endedKey.isNotEmpty() && endedKey != songKey) endedKey = ""
        if (suppressedKey.isNotEmpty() && suppressedKey != songKey) suppressedKey = ""
    }

    /**
     * Example: with suppressedKey "a", key "a" is refused and key "b" is accepted if it has media.
     */
    fun accepts(key: String, hasMedia: Boolean): Boolean =
        hasMedia && (suppressedKey.isEmpty() || suppressedKey != key) && (endedKey.isEmpty() || endedKey != key)

    fun suppress(key: String) {
        // Dropping holdingAudio lets rememberUrls and syncSong take effect again.
        suppressedKey = key
        holdingAudio = false
    }

    fun allow() {
        suppressedKey = ""
        endedKey = ""
    }

    fun openAuthorized(url: String, authorization: String, fresh: Boolean = true): Boolean {
        // A retry passes fresh = false, so the attempt count survives and only one retry happens.
        if (fresh) jellyfinAttempts = 0
        playbackNotice = ""
        playbackPhase = "Connecting"
        mediaKey = "jellyfin"
        session = VideoAudioState(VideoListenMode.VIDEO_AUDIO_ACTIVE)
        holdingAudio = true
        val current = player ?: return false
        // Only progressive direct-play files pass: the token rides in the
        // Authorization header, and HLS playlists are refused.
        val bare = url.substringBefore('?')
        // The host check uses the URL without its query; a null from JellyfinAddress.accept means
        // refused.
        val safe = authorization.isNotBlank() && !url.contains(".m3u8", ignoreCase = true) &&
            JellyfinAddress.accept(bare, allowLocalHttp = true) != null
        // On refusal, all Jellyfin state is reset and a notice is shown instead.
        if (!safe) {
            playbackPhase = ""
            mediaKey = ""
            session = VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE)
            holdingAudio = false
            playbackNotice = "This video did not play."
            return false
        }
        jellyfinUrl = url
        jellyfinHeader = authorization
        // The Authorization header is sent on every request this data source makes.
        val source = ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Authorization" to authorization)),
        ).createMediaSource(MediaItem.fromUri(url))
        // Old media is stopped and cleared before the new source is set.
        current.stop()
        current.clearMediaItems()
        current.volume = VideoPresentation.audible()
        // Volume and focus are applied before prepare so that playback starts audible.
        holdFocus(current, true)
        current.setMediaSource(source)
        current.prepare()
        current.playWhenReady = true
        current.play()
        // Stores the URL without its query.
        loadedUrl = bare
        mediaKey = "jellyfin"
        return true
    }

    fun stopAuthorized() {
        val current = player ?: return
        current.playWhenReady = false
        current.pause()
        current.stop()
        current.clearMediaItems()
        // The player is always stopped, but Jellyfin fields are reset only when Jellyfin owns it,
        // so preview state survives.
        if (mediaKey == "jellyfin") {
            loadedUrl = ""
            mediaKey = ""
            playing = false
            playbackNotice = ""
            playbackPhase = ""
            jellyfinUrl = ""
            jellyfinHeader = ""
            session = VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE)
            holdingAudio = false
        }
    }

    fun handle(step: VideoAudioStep, reload: String? = null, songKey: String = mediaKey) {
        val current = player ?: return
        val previous = session.mode
        // Example: an active state with mutePlayer false and no naturalEnd takes focus, raises
        // volume and plays.
        val audible = !step.mutePlayer && step.state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE
        session = step.state
        // holdingAudio is set on entering the active mode and cleared on leaving it.
        if (step.state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) holdingAudio = true
        if (previous == VideoListenMode.VIDEO_AUDIO_ACTIVE && step.state.mode != VideoListenMode.VIDEO_AUDIO_ACTIVE) holdingAudio = false
        current.repeatMode = Player.REPEAT_MODE_OFF
        // Silences the player and releases focus before any reload or play decision.
        if (!audible) {
            current.volume = VideoPresentation.silent()
            holdFocus(current, false)
        }
        // Duration and aspect are reset so the previous preview's values don't linger.
        if (reload != null && VideoPlayback.playablePreview(reload)) {
            durationMs = -1L
            contentAspect = 0f
            mediaKey = songKey
            loadedUrl = reload
            current.setMediaItem(MediaItem.fromUri(reload))
            current.prepare()
        }
        // An unavailable state or a natural end always pauses.
        if (step.state.mode == VideoListenMode.VIDEO_UNAVAILABLE || step.naturalEnd) {
            current.playWhenReady = false
            current.pause()
        }
        // Radio is paused before video audio starts and resumed only after all player changes.
        if (step.pauseRadio) bridge?.invoke(true)
        if (audible && !step.naturalEnd) {
            holdFocus(current, true)
            current.volume = VideoPresentation.audible()
            current.playWhenReady = true
            current.play()
        } else if (step.playMuted && !step.naturalEnd) {
            current.volume = VideoPresentation.silent()
            current.playWhenReady = true
        }
        if (step.resumeRadio) bridge?.invoke(false)
        // accepts then refuses this song until syncSong sees another key or allow clears it.
        if (step.naturalEnd) endedKey = songKey
    }

    fun release() {
        // Bumps the token to cancel a pending release and resets the shared state; song keys, the
        // notice and the stored Jellyfin URL stay as they are.
        releaseToken += 1
        surfaces = 0
        bound?.player = null
        bound = null
        player?.apply {
            playWhenReady = false
            release()
        }
        player = null
        focusedAudio = false
        holdingAudio = false
        session = VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE)
        durationMs = -1L
        contentAspect = 0f
        mediaKey = ""
        loadedUrl = ""
        playing = false
        playbackPhase = ""
        heldUrls = emptyList()
    }

    // Playback is kept while a surface is attached, Jellyfin owns the
    // player, or video audio is active.
    fun retainPlayback(surfaces: Int, mediaKey: String, audioActive: Boolean): Boolean =
        surfaces > 0 || mediaKey == "jellyfin" || audioActive

    // Maps the failure's cause chain to a log reason and a user message.
    private fun playbackFailure(error: PlaybackException): String {
        // Walks the whole cause chain, so later matches overwrite earlier ones. A 401 response
        // gives "http-401" with code 401; no match gives "player" with code 0.
        var reason = "player"
        var code = 0
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                code = cause.responseCode
                reason = when (code) { 401 -> "http-401"; 403 -> "http-403"; 404 -> "http-404"; else -> "http" }
            }
            if (cause is BehindLiveWindowException) reason = "hls"
            if (cause is UnrecognizedInputFormatException) reason = "format"
            cause = cause.cause
        }
        JellyfinLog.record("play", code, reason)
        return JellyfinCatalog.playbackMessage(reason)
    }

    private fun recoverable(error: PlaybackException): Boolean {
        // Counts as recoverable when the error is a network connection failure or has a
        // BehindLiveWindowException anywhere in its chain.
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) return true
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is BehindLiveWindowException) return true
            cause = cause.cause
        }
        return false
    }

    private fun ensure(context: Context): ExoPlayer {
        // Reuses the existing player; a new one starts silent, paused and without audio focus.
        player?.let { return it }
        return ExoPlayer.Builder(context).build().apply {
            setAudioAttributes(musicAudio, false)
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 0f
            playWhenReady = false
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                    // Each start of playing feeds a PLAYING event back through handle.
                    if (isPlaying) handle(VideoAudioSession.event(session, VideoPlayerEvent.PLAYING))
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        contentAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    }
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (mediaKey == "jellyfin") {
                        // Only Jellyfin playback shows a phase; other states keep the previous
                        // text.
                        playbackPhase = when (playbackState) {
                            Player.STATE_BUFFERING -> "Buffering"
                            Player.STATE_READY -> "Playing"
                            Player.STATE_ENDED -> "Ended"
                            else -> playbackPhase
                        }
                    }
                    if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                        val measured = duration
                        // The duration can be unset and negative, so only a positive value is
                        // stored.
                        if (measured > 0L) durationMs = measured
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        repeatMode = Player.REPEAT_MODE_OFF
                        playWhenReady = false
                        pause()
                        // The ENDED event may return a naturalEnd step, which makes handle record
                        // endedKey.
                        handle(VideoAudioSession.event(session, VideoPlayerEvent.ENDED))
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // The retry is posted so it reopens after this callback returns; a second
                    // failure falls through.
                    if (mediaKey == "jellyfin" && jellyfinAttempts < 1 && recoverable(error) && jellyfinUrl.isNotBlank()) {
                        jellyfinAttempts += 1
                        val url = jellyfinUrl
                        val header = jellyfinHeader
                        handler.post { openAuthorized(url, header, fresh = false) }
                        return
                    }
                    // Stops playing, shows a Jellyfin notice if needed, and sends an ERROR event.
                    playWhenReady = false
                    if (mediaKey == "jellyfin") {
                        playbackPhase = ""
                        playbackNotice = playbackFailure(error)
                    }
                    handle(VideoAudioSession.event(session, VideoPlayerEvent.ERROR))
                }

                override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                    // Suppression while the player should be playing but isn't is treated as
                    // autoplay being blocked.
                    if (playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
                        playWhenReady && !isPlaying
                    ) {
                        playWhenReady = false
                        handle(VideoAudioSession.event(session, VideoPlayerEvent.AUTOPLAY_BLOCKED))
                    }
                }
            })
            player = this
        }
    }

    private fun holdFocus(current: ExoPlayer, audible: Boolean) {
        if (focusedAudio == audible) return
        current.setAudioAttributes(musicAudio, VideoPresentation.holdsAudioFocus(audible))
        focusedAudio = audible
    }

    /**
     * Media usage and music content type, shared by ensure and holdFocus.
     */
    private val musicAudio = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()
}
