/*
 * Runs an ExoPlayer inside a media session service and records, for each media item, whether it
 * really plays or fails. A runnable on the main looper samples the player every second and adds up
 * playback progress while frames and audio render, then marks the item verified. Player errors
 * record a failure, and network faults are retried with backoff; an epoch counter bumped on every
 * media transition cancels stale retries. Caption settings are reapplied on item, track and
 * preference changes. onCreate builds and wires the player, session, receiver and optional song
 * collector in that order, and onDestroy unwinds them.
 */
package family.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import family.tv.musicvision.SongCollector
import family.tv.musicvision.VisualLibrary
import java.time.Instant
import org.json.JSONObject

class PlaybackService : MediaSessionService() {
    companion object {
        private var observed: ExoPlayer? = null
        internal var activePlayers = 0
            private set
        internal var starts = 0
            private set
        internal var mediaTransitions = 0
            private set

        /**
         * Forces both decoder counters to update before reading them so the counts are current;
         * with no observed player every numeric field falls back to 0.
         */
        internal fun playbackEvidence(): JSONObject {
            val player = observed
            player?.videoDecoderCounters?.ensureUpdated()
            player?.audioDecoderCounters?.ensureUpdated()
            return JSONObject()
                .put("activePlayers", activePlayers)
                .put("serviceStarts", starts)
                .put("mediaTransitions", mediaTransitions)
                .put("videoFrames", player?.videoDecoderCounters?.renderedOutputBufferCount ?: 0)
                .put("audioBuffers", player?.audioDecoderCounters?.renderedOutputBufferCount ?: 0)
                .put("audioVolume", player?.volume ?: 0f)
                .put("renderedCueCount", player?.currentCues?.cues?.size ?: 0)
        }
    }
    private val handler = Handler(Looper.getMainLooper())
    private var session: MediaSession? = null
    private lateinit var preferences: SharedPreferences
    /**
     * Bumped on each media transition; a scheduled retry captures it and does nothing if it has
     * changed since.
     */
    private var epoch = 0
    /**
     * Backoff retries used for the current item, reset on transition and capped at 2 by
     * onPlayerError.
     */
    private var retries = 0
    /**
     * Position at the previous sample; null means the next sample only sets a new baseline and
     * adds nothing.
     */
    private var firstPosition: Long? = null
    private var rendered = false
    /**
     * Milliseconds of playback counted for the current item toward the 3000 ms threshold.
     */
    private var advanced = 0L
    private val captionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "ccEnabled" || key == "ccLanguage") {
            // Applies the change through the main-looper handler, where the rest of this service
            // uses the player.
            handler.post { session?.player?.let { Captions.apply(it, Captions.read(preferences)) } }
        }
    }

    // Once the current item has played for about 3 s with both video frames and audio
    // buffers rendered, it is marked as verified playable.
    private val sample = object : Runnable {
        override fun run() {
            val player = session?.player as? ExoPlayer
            if (player?.isPlaying == true && rendered) {
                // Each tick adds at most 1500 ms, and a backward jump adds 0, so a seek cannot
                // reach the threshold at once; a move from 1000 to 9000 adds only 1500.
                firstPosition?.let { advanced += (player.currentPosition - it).coerceIn(0, 1500) }
                firstPosition = player.currentPosition
                player.videoDecoderCounters?.ensureUpdated()
                player.audioDecoderCounters?.ensureUpdated()
                if (advanced >= 3_000 && (player.videoDecoderCounters?.renderedOutputBufferCount ?: 0) > 0 &&
                    (player.audioDecoderCounters?.renderedOutputBufferCount ?: 0) > 0) {
                    player.currentMediaItem?.mediaId?.let { id ->
                        val store = Store(this@PlaybackService)
                        val current = Catalog.health(store.prefs, id)
                        // Only written when not already verified, so later ticks keep the first
                        // playableAt.
                        if (current.state() != "VERIFIED_PLAYABLE") {
                            store.health(id, current.copy(playableAt = Instant.now().toString(), error = ""))
                        }
                    }
                }
            } else {
                // Paused, stopped or not yet rendered: the baseline is dropped so idle time is not
                // counted, while advanced keeps its total.
                firstPosition = null
            }
            // Reschedules itself every second until onDestroy removes all handler callbacks.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        preferences = Store(this).prefs
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(FamilyMediaSourceFactory(this))
            .build()
        // Holds CPU and Wi-Fi wake locks while playing, since the media is streamed.
        player.setWakeMode(C.WAKE_MODE_NETWORK)
        // The true flag makes the player manage audio focus itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )
        // Pauses playback when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A new item starts with fresh retry, render and progress state, and the epoch
                // change voids any pending retry for the previous item.
                epoch += 1
                mediaTransitions += 1
                retries = 0
                rendered = false
                firstPosition = null
                advanced = 0
                Captions.apply(player, Captions.read(preferences))
            }

            override fun onTracksChanged(tracks: Tracks) {
                Captions.apply(player, Captions.read(preferences))
            }

            override fun onRenderedFirstFrame() { rendered = true }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                    android.util.Log.i("FamilyRadioPower", RadioContinuity.event(
                        "playback_state", player.isPlaying, state, true
                    ))
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                android.util.Log.i("FamilyRadioPower", RadioContinuity.event(
                    "playback_error", player.playWhenReady, player.playbackState, true
                ))
                val id = player.currentMediaItem?.mediaId ?: return
                val store = Store(this@PlaybackService)
                // The failure is stored before deciding on a retry, so every error leaves a
                // failedAt and error code.
                store.health(id, Catalog.health(store.prefs, id).copy(failedAt = Instant.now().toString(), error = error.errorCodeName))
                // Network connection failures are retried with exponential backoff.
                val recoverable = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                if (recoverable && retries < 2 && player.playWhenReady) {
                    val originalEpoch = epoch
                    // Delay doubles per attempt: retries 0 gives 2000 ms, 1 gives 4000 ms; a third
                    // network error is not retried.
                    val delay = 2_000L shl retries
                    retries += 1
                    handler.postDelayed({
                        // Retries only if no transition happened, the same item is current and the
                        // user still wants playback.
                        if (epoch == originalEpoch && player.currentMediaItem?.mediaId == id && player.playWhenReady) {
                            player.prepare()
                            player.play()
                        }
                    }, delay)
                }
            }
        })
        session = MediaSession.Builder(this, player).build()
        VisualLibrary.useNetwork()
        val receiverFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // From Android 13 a receiver must declare its export state; this one is registered as not
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED)
        } else registerReceiver(screenReceiver, receiverFilter)
        // The static counters and observed player are set only after the player and session are
        // fully built.
        observed = player
        activePlayers += 1
        starts += 1
        // A collector that fails to construct is logged and the service continues without song
        // tracking or SmartDjEngine binding.
        songCollector = runCatching { SongCollector(this) }
            .onFailure { Log.w("FamilyTV", "MusicVision collector unavailable", it) }
            .getOrNull()
        songCollector?.let { collector ->
            SongCollector.active = collector
            player.addListener(collector)
            SmartDjEngine.bind(this, player)
            // Accepted songs and tunings are forwarded to SmartDjEngine with their station IDs.
            collector.onSongAccepted = { play ->
                SmartDjEngine.onSong(play.stationId, play.fingerprint)
            }
            collector.onTuned = { stationId -> SmartDjEngine.onTuned(stationId) }
        }
        preferences.registerOnSharedPreferenceChangeListener(captionListener)
        Captions.apply(player, Captions.read(preferences))
        // Starts the once-per-second sampling loop.
        handler.post(sample)
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val screenOff = intent?.action == Intent.ACTION_SCREEN_OFF
            val player = session?.player
            android.util.Log.i("FamilyRadioPower", RadioContinuity.event(
                if (screenOff) "screen_off" else "screen_on",
                player?.isPlaying == true,
                player?.playbackState ?: Player.STATE_IDLE,
                !screenOff
            ))
        }
    }

    private var songCollector: SongCollector? = null

    /**
     * Gives the session only to controllers from this package or whose isTrusted is true; others
     * get null and cannot connect.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        if (controllerInfo.packageName == packageName || controllerInfo.isTrusted) session else null

    override fun onDestroy() {
        // Listeners, the receiver and the sampler are removed before the player is released, so
        // none of them runs against a released player.
        preferences.unregisterOnSharedPreferenceChangeListener(captionListener)
        runCatching { unregisterReceiver(screenReceiver) }
        handler.removeCallbacksAndMessages(null)
        SmartDjEngine.release()
        songCollector?.let { collector -> (session?.player as? ExoPlayer)?.removeListener(collector) }
        // Clears the global collector only if it still points at this service's instance.
        if (SongCollector.active === songCollector) SongCollector.active = null
        songCollector?.release()
        songCollector = null
        session?.run {
            player.release()
            release()
            // activePlayers is decremented only when a session existed, matching the increment in
            // onCreate.
            activePlayers -= 1
        }
        observed = null
        session = null
        super.onDestroy()
    }
}
