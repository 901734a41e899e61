/*
 * Connects the pure SmartDjMix state to Android effects. It restores and saves that state through
 * shared preferences, runs a muted second ExoPlayer that reads ICY titles from one station, and
 * moves the main radio player to a pending station when a song is confirmed. Every change is
 * passed through SmartDjMix.replace, and most entry points then call syncProbe so the probe player
 * follows state.probeId. attach must run before saving or probing can do anything, and bind is
 * what supplies the main player.
 */
package family.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import family.tv.musicvision.MusicVisionPlayerHost
import family.tv.musicvision.VideoListenMode

/**
 * Effects for [SmartDjMix]: persisted settings, one silent probe player, and a volume-ducked
 * hand-off.
 */
internal object SmartDjEngine {
    /**
     * Stays null until attach runs, so attach uses it as its guard to run only once.
     */
    private var prefs: SharedPreferences? = null
    private var app: Context? = null
    private var probe: ExoPlayer? = null
    /**
     * Id of the station the live probe plays, or empty when no probe is open; error callbacks
     * compare against it to ignore players already replaced.
     */
    private var probeStation = ""
    private var radio: ExoPlayer? = null
    /**
     * Main-looper handler that only schedules the delayed volume restore; release clears
     * everything it still holds.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun attach(context: Context) {
        if (prefs != null) return
        app = context.applicationContext
        prefs = Store(context).prefs
        // A missing key passes null to decode, so a first run starts from whatever decode returns
        // for no data.
        SmartDjMix.replace(SmartDjMix.decode(prefs?.getString("radio.smartdj", null)))
    }

    fun bind(context: Context, player: ExoPlayer) {
        attach(context)
        radio = player
    }

    fun persist() {
        prefs?.edit()?.putString("radio.smartdj", SmartDjMix.encode(SmartDjMix.state))?.apply()
    }

    fun onTuned(stationId: String) {
        SmartDjMix.replace(
            SmartDjMix.onTuned(SmartDjMix.state, stationId, System.currentTimeMillis()),
        )
        syncProbe()
    }

    /**
     * Applies the confirmed song, then tries to hand off when the mix names a pending station. If
     * no station matches that id, the main radio is not audible, or playback fails to open,
     * keepCurrent is built from the state as it was before this song. Only a successful switch
     * stores the new state, with pendingId cleared.
     */
    fun onSong(stationId: String, fingerprint: String) {
        val now = System.currentTimeMillis()
        val after = SmartDjMix.onConfirmedSong(SmartDjMix.state, stationId, fingerprint, now)
        when {
            after.pendingId.isBlank() -> SmartDjMix.replace(after)
            else -> {
                val station = after.stations.firstOrNull { it.id == after.pendingId }
                // Short-circuiting means play is attempted only for a known station while the
                // radio is audible.
                if (station == null || !radioIsAudible() || !play(station)) {
                    SmartDjMix.replace(SmartDjMix.keepCurrent(SmartDjMix.state, fingerprint))
                } else {
                    SmartDjMix.replace(after.copy(pendingId = ""))
                }
            }
        }
        syncProbe()
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        releaseProbe()
        radio = null
    }

    /**
     * A null player gives an empty id, so it counts as not audible, as does any item whose id
     * lacks the "rb:" prefix.
     */
    private fun radioIsAudible(): Boolean {
        if (MusicVisionPlayerHost.session.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) return false
        val id = radio?.currentMediaItem?.mediaId.orEmpty()
        return id.startsWith("rb:")
    }

    /**
     * Ducks the main player to 0.35 during the switch. If opening fails, volume returns to 1 at
     * once; otherwise it is restored 400 ms later.
     */
    private fun play(station: DjStation): Boolean {
        if (!SmartDjMix.playable(station)) return false
        val player = radio ?: return false
        val radioStation = RadioStation(station.id, station.name, station.url, "", "", "", codec = station.codec)
        player.setVolume(0.35f)
        val opened = RadioPlayback.play(player, radioStation)
        if (!opened) { player.setVolume(1f); return false }
        // Reads radio when the callback runs, so after release the restore does nothing.
        handler.postDelayed({ radio?.setVolume(1f) }, 400)
        return true
    }

    /**
     * Lets ensureProbe choose or keep a probe station, storing the result only when it differs. No
     * matching station closes the probe, and the same station with a live player is left alone.
     */
    private fun syncProbe() {
        val now = System.currentTimeMillis()
        val ensured = SmartDjMix.ensureProbe(SmartDjMix.state, now)
        if (ensured != SmartDjMix.state) SmartDjMix.replace(ensured)
        val station = ensured.stations.firstOrNull { it.id == ensured.probeId }
        if (station == null) {
            releaseProbe()
            return
        }
        if (probeStation == station.id && probe != null) return
        openProbe(station)
    }

    /**
     * Each failure path records onProbeFailed and calls syncProbe again, so ensureProbe can pick
     * another station.
     */
    private fun openProbe(station: DjStation) {
        releaseProbe()
        if (!SmartDjMix.playable(station)) {
            SmartDjMix.replace(
                SmartDjMix.onProbeFailed(SmartDjMix.state, station.id, System.currentTimeMillis()),
            )
            syncProbe()
            return
        }
        // Without attach there is no context; this exits with no probe and no failure recorded.
        val context = app ?: return
        val radioStation = RadioStation(station.id, station.name, station.url, "", "", "", codec = station.codec)
        val item = RadioPlayback.mediaItem(radioStation) ?: run {
            SmartDjMix.replace(
                SmartDjMix.onProbeFailed(SmartDjMix.state, station.id, System.currentTimeMillis()),
            )
            syncProbe()
            return
        }
        val player = ExoPlayer.Builder(context).build()
        // Muted and with audio focus handling off (the false argument), so the probe does not
        // interrupt the main radio.
        player.volume = 0f
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            false,
        )
        player.addListener(object : Player.Listener {
            override fun onMetadata(metadata: Metadata) {
                var title: String? = null
                // When several IcyInfo entries arrive, the last one's title is used.
                for (index in 0 until metadata.length()) {
                    when (val entry = metadata[index]) {
                        is IcyInfo -> title = entry.title
                    }
                }
                val current = title
                if (!current.isNullOrBlank()) SmartDjMix.replace(
                    SmartDjMix.onProbeTitle(
                        SmartDjMix.state,
                        station.id,
                        current,
                        null,
                        station.name,
                        System.currentTimeMillis(),
                    ),
                )
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors from a probe that is no longer current are dropped.
                if (probeStation != station.id) return
                SmartDjMix.replace(
                    SmartDjMix.onProbeFailed(SmartDjMix.state, station.id, System.currentTimeMillis()),
                )
                syncProbe()
            }
        })
        player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = true
        probe = player
        probeStation = station.id
    }

    private fun releaseProbe() {
        probe?.release()
        probe = null
        probeStation = ""
    }
}
