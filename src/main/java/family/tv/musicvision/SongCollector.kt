/*
 * Listens to a Media3 player, tracks which family-radio station is tuned, and turns stream
 * metadata from Media3, ICY titles or ID3 text frames into recorded SongPlay rows. Every metadata
 * path funnels into consider, which validates the entry, routes it, drops in-memory repeats and
 * builds a SongPlay. The play then goes to one background thread for a database-side repeat check
 * and insert. A successful insert posts back to the main looper to set lastAccepted and fire
 * onSongAccepted. Each media item transition resets the per-station state, and after release no
 * new work is queued.
 */
package family.tv.musicvision

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyHeaders
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import java.time.Instant
import java.util.concurrent.Executors

/**
 * Player listener that turns family-radio stream metadata into recorded song plays.
 */
class SongCollector(
    context: Context,
    private val db: SongLibraryDb = SongLibraryDb.get(context),
    private val dedupeWindowMs: Long = 90_000L,
    private val deviceId: String = DeviceIdentity.getOrCreate(context),
) : Player.Listener {

    private val appContext = context.applicationContext
    /**
     * A single thread runs the hasRecent check and the insert one after another, so two plays
     * queued by this collector never interleave between check and insert.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Posting here means lastAccepted and onSongAccepted are only updated from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    var onSongAccepted: ((SongPlay) -> Unit)? = null
    var onTuned: ((String) -> Unit)? = null
    var onMetadataSeen: ((stationId: String, headline: String, elapsedRealtimeMs: Long) -> Unit)? = null

    @Volatile
    private var stationId: String = ""

    @Volatile
    private var stationName: String = ""

    @Volatile
    private var lastFingerprint: String = ""

    @Volatile
    private var lastAcceptedAtMs: Long = 0L

    /**
     * Only set after a successful insert, so when non-null it carries the database id.
     */
    @Volatile
    var lastAccepted: SongPlay? = null
        private set

    /** Wall-clock ms of the first rejected metadata while the last accepted song is from this station; 0 when none. */
    @Volatile
    private var metadataHeldAtMs: Long = 0L

    /**
     * Holds the last logged skip reason, so a run of identical rejections logs once; cleared when
     * a play passes routing.
     */
    @Volatile
    private var lastSkip: String = ""

    @Volatile
    private var playbackState: Int = Player.STATE_IDLE

    @Volatile
    private var playing: Boolean = false

    /**
     * collecting means tuned and either playing or buffering; paused means tuned, not collecting
     * and READY, as with a ready but paused player. registered means the last play has an id above
     * zero.
     */
    fun snapshot(): CollectorSnapshot {
        val tuned = stationId.isNotBlank()
        val last = lastAccepted
        val lastStation = last?.stationId.orEmpty()
        val calendarOnStation = tuned &&
            (playing || playbackState == Player.STATE_BUFFERING)
        val songHeld = tuned && !calendarOnStation &&
            playbackState == Player.STATE_READY
        return CollectorSnapshot(
            serviceAttached = true,
            radioTuned = tuned,
            collecting = calendarOnStation,
            stationName = stationName,
            lastArtist = last?.artist.orEmpty(),
            lastTitle = last?.title.orEmpty(),
            lastAtEpochMs = last?.playedAt?.toEpochMilli() ?: 0L,
            microphoneUsed = false,
            currentStationId = stationId,
            lastStationId = lastStation,
            registered = (last?.id ?: 0L) > 0L,
            paused = songHeld,
            metadataHeldAtMs = metadataHeldAtMs,
            observedAtMs = System.currentTimeMillis(),
        )
    }

    fun release() {
        io.shutdownNow()
        onSongAccepted = null
        onTuned = null
        onMetadataSeen = null
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        this.playbackState = playbackState
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val id = mediaItem?.mediaId.orEmpty()
        // A null item gives an empty id here. Any item the gate rejects clears the station, which
        // makes consider ignore later metadata.
        if (!RadioMetadataGate.isFamilyRadioItem(id)) {
            stationId = ""
            stationName = ""
            lastFingerprint = ""
            metadataHeldAtMs = 0L
            onTuned?.invoke("")
            return
        }
        // For example, a mediaId of "rb:abc" gives the station id "abc", which is also the name
        // when the item title is blank.
        stationId = id.removePrefix("rb:")
        stationName = mediaItem?.mediaMetadata?.title?.toString().orEmpty().ifBlank { stationId }
        // Clearing the fingerprint lets the same song be accepted again right after switching
        // stations.
        lastFingerprint = ""
        metadataHeldAtMs = 0L
        onTuned?.invoke(stationId)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        runCatching {
            // Artist falls back to albumArtist. rawHint joins artist and title with " - " and is
            // empty when both are null.
            consider(
                title = mediaMetadata.title?.toString(),
                artist = mediaMetadata.artist?.toString() ?: mediaMetadata.albumArtist?.toString(),
                rawHint = listOfNotNull(
                    mediaMetadata.artist,
                    mediaMetadata.title,
                ).joinToString(" - "),
                method = IdentificationMethod.MEDIA3,
            )
        }
    }

    override fun onMetadata(metadata: Metadata) {
        runCatching {
            var method = IdentificationMethod.ICY
            var title: String? = null
            var icyStreamTitle: String? = null
            val frames = mutableListOf<Pair<String, String>>()
            // A later IcyInfo overwrites an earlier one. Each ID3 text frame is kept as its id
            // paired with its first value, or an empty string.
            for (i in 0 until metadata.length()) {
                val entry = metadata.get(i)
                when (entry) {
                    is IcyInfo -> {
                        icyStreamTitle = entry.title
                        title = entry.title
                        method = IdentificationMethod.ICY
                    }
                    is IcyHeaders -> Unit
                    is TextInformationFrame -> frames += entry.id to entry.values.firstOrNull().orEmpty()
                }
            }
            val parsed = StreamMetadata.fromFrames(frames)
            // The artist always comes from the ID3 frames, even when the title comes from ICY.
            val artist = parsed.second
            // Without an ICY title, fall back to the ID3 frames.
            if (title.isNullOrBlank()) {
                title = parsed.first
                method = IdentificationMethod.ID3
            }
            if (!title.isNullOrBlank()) {
                consider(
                    title = title,
                    artist = artist,
                    rawHint = icyStreamTitle ?: parsed.first,
                    method = method,
                )
            }
        }
    }

    /**
     * Pipeline: require a tuned station, evaluate, route, dedupe in memory, then persist
     * off-thread.
     */
    private fun consider(
        title: String?,
        artist: String?,
        rawHint: String?,
        method: IdentificationMethod,
    ) {
        if (stationId.isBlank()) return
        val now = System.currentTimeMillis()
        val entry = UniversalMetadata.evaluate(
            title = title,
            artist = artist,
            station = stationName,
            method = method,
            nowMs = now,
        )
        // Both flags are passed as false.
        val acousticAllowed = AcousticRecognitionPolicy.externalAllowed(prefEnabled = false, providerEnabled = false)
        val step = RecognitionRouter.step(entry.validationStatus, acousticAllowed)
        if (step != RecognitionStep.RECORD) {
            // Only the first rejection after a play from the same station stamps the hold time.
            // Later rejections keep that first timestamp until a record step resets it.
            if (entry.validationStatus == ValidationStatus.REJECTED &&
                lastAccepted?.stationId == stationId &&
                metadataHeldAtMs == 0L
            ) {
                metadataHeldAtMs = now
            }
            val reason = entry.validationStatus.name.lowercase()
            if (lastSkip != reason) {
                lastSkip = reason
                Log.i("FamilyRadioPower", "metadata_skip=$reason")
            }
            return
        }
        lastSkip = ""
        metadataHeldAtMs = 0L
        val fingerprint = entry.fingerprint
        // For example, with a 90000 ms window and the same fingerprint last accepted at 1000000, a
        // call at 1050000 is dropped and one at 1090000 passes. A different fingerprint always
        // passes.
        if (!SongDedupe.accept(lastFingerprint, lastAcceptedAtMs, fingerprint, now, dedupeWindowMs)) return
        // This is updated before the insert runs, so repeats stay suppressed even if the database
        // write fails.
        lastFingerprint = fingerprint
        lastAcceptedAtMs = now
        // This fires with the monotonic clock before persistence, whether or not the insert later
        // succeeds.
        onMetadataSeen?.invoke(stationId, fingerprint, SystemClock.elapsedRealtime())
        val playedAt = Instant.ofEpochMilli(now)
        val play = SongPlay(
            fingerprint = fingerprint,
            artist = entry.artist,
            title = entry.title,
            rawMetadata = SongNormalizer.display(rawHint ?: "${entry.artist} - ${entry.title}"),
            stationId = stationId,
            stationName = stationName,
            playedAt = playedAt,
            source = entry.identificationMethod.name.lowercase(),
            deviceId = deviceId,
            playKey = FamilySync.playKey(deviceId, playedAt, fingerprint),
        )
        // Once release has shut the executor down, nothing new is queued.
        if (io.isShutdown) return
        // This guards the execute call itself, which throws if the executor shuts down between the
        // check and this call.
        runCatching {
            io.execute {
            val inserted = runCatching {
                // A recent matching row or a database error yields -1, so nothing is announced.
                if (db.hasRecent(fingerprint, play.playedAt, dedupeWindowMs)) {
                    -1L
                } else {
                    db.insertPlay(play)
                }
            }.getOrDefault(-1L)
            if (inserted <= 0L) return@execute
            runCatching {
                // A failure to schedule visuals does not block accepting the play.
                VisualLibrary.schedule(appContext, play.artist, play.title)
            }
            val accepted = play.copy(id = inserted)
            main.post {
                lastAccepted = accepted
                runCatching { onSongAccepted?.invoke(accepted) }
            }
            }
        }
    }

    companion object {
        @Volatile
        var active: SongCollector? = null
            internal set
    }
}
