package family.tv

import androidx.compose.runtime.mutableStateOf
import family.tv.musicvision.IdentificationMethod
import family.tv.musicvision.UniversalMetadata
import family.tv.musicvision.ValidationStatus
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object SmartDjMix {
    const val MIN_STATIONS = 2
    const val MAX_STATIONS = 10
    val SONG_CHOICES = setOf(3, 4, 5)
    const val DEFAULT_SONGS = 4
    const val PREFS_KEY = "radio.smartdj"
    const val WAITING_INFO = "Waiting for enough information"
    const val WAITING_GAP = "Waiting for an opening"
    const val SEEKING = "Looking for a transition"
    const val PREPARING = "Preparing the transition"
    const val PLAYING = "Playing"
    const val NEED_STATIONS = "Choose at least 2 stations"
    const val NO_MEASUREMENT = "Not enough measurement"
    /** How long we probe one candidate before giving up on it. */
    const val PROBE_LIMIT_MS = 8 * 60 * 1000L
    /** How long a found candidate stays valid. */
    const val START_WINDOW_MS = 20_000L

    private val stateHolder = mutableStateOf(MixState())
    val state: MixState get() = stateHolder.value

    /** Replace the whole state. Everything goes through here so ordering is decided in pure code. */
    fun replace(next: MixState) {
        stateHolder.value = next
    }

    fun configure(current: MixState, songs: Int, rows: List<DjStation>, enabled: Boolean): MixState {
        val stations = normalize(rows)
        val songCount = songsOrDefault(songs)
        // Enabling with fewer than MIN_STATIONS valid stations saves the setup but turns the mix
        // off and shows the reason.
        if (enabled && stations.size < MIN_STATIONS) {
            return current.copy(
                enabled = false, songsPerStation = songCount, stations = stations,
                phase = Phase.OFF, pendingId = "", notice = NEED_STATIONS,
            )
        }
        val live = enabled && stations.size >= MIN_STATIONS
        return current.copy(
            enabled = live,
            songsPerStation = songCount,
            stations = stations,
            probeId = if (live) current.probeId else "",
            phase = when {
                !live -> Phase.OFF
                // With no open song yet, counting cannot start, so the mix waits even when it was
                // already running.
                current.openFingerprint.isBlank() -> Phase.WAITING
                else -> current.phase
            },
            pendingId = "",
            notice = if (!live) "" else if (current.openFingerprint.isBlank()) WAITING_INFO else current.notice,
        )
    }

    /** A station was tuned audibly. */
    fun onTuned(current: MixState, stationId: String, nowMs: Long): MixState {
        // While disabled, the audible station is still tracked, so enabling later starts from it.
        if (!current.enabled) return current.copy(audibleId = stationId, phase = Phase.OFF, pendingId = "")
        if (stationId.isBlank()) {
            // Nothing tuned: forget the open song and wait.
            return current.copy(
                audibleId = "",
                openFingerprint = "",
                openStartedHere = false,
                completed = 0,
                phase = Phase.WAITING,
                candidateId = "",
                candidateAtMs = 0,
                probeId = "",
                probeBaseline = "",
                probeMisses = emptyList(),
                pendingId = "",
                notice = WAITING_INFO,
            )
        }
        // Re-tuning the audible station keeps the song count and the open song.
        if (stationId == current.audibleId) return current.copy(pendingId = "")
        // A new station was tuned audibly: something just opened here.
        val inSet = current.stations.any { it.id == stationId }
        return current.copy(
            audibleId = stationId,
            openFingerprint = "",
            openStartedHere = false,
            completed = 0,
            phase = Phase.WAITING,
            candidateId = "",
            candidateAtMs = 0,
            probeId = "",
            probeBaseline = "",
            probeSinceMs = nowMs,
            probeMisses = emptyList(),
            pendingId = "",
            pendingFingerprint = "",
            pendingAtElapsed = 0,
            notice = if (inSet) WAITING_INFO else WAITING_GAP,
        )
    }

    /** A trusted song is on air: advance the station's song count and maybe queue the next. */
    fun onConfirmedSong(
        current: MixState,
        stationId: String,
        fingerprint: String,
        nowMs: Long,
        elapsedMs: Long = nowMs,
        audibleLeads: Map<String, List<Long>> = emptyMap(),
    ): MixState {
        if (!current.enabled || fingerprint.isBlank()) return current.copy(pendingId = "")
        // A song reported for a station other than the audible one is handled as a tune to that
        // station first.
        if (stationId != current.audibleId) return onTuned(current, stationId, nowMs)
        val inSet = current.stations.any { it.id == stationId }
        if (!inSet) {
            // A station outside the set is not counted.
            return current.copy(
                openFingerprint = fingerprint,
                openStartedHere = false,
                phase = Phase.WAITING,
                pendingId = "",
                notice = WAITING_GAP,
            )
        }
        // An overdue probe is expired before counting, so the rest of this method sees the next
        // probe.
        val state = expireProbe(current, nowMs)
        if (state.openFingerprint.isEmpty()) {
            // First song seen since tuning; it may have started before we arrived, so it is not counted.
            return state.copy(
                openFingerprint = fingerprint, openStartedHere = false, completed = 0,
                phase = Phase.PLAYING, pendingId = "", notice = PLAYING,
            )
        }
        if (fingerprint == state.openFingerprint) {
            // Metadata repeated — not a new song.
            return state.copy(pendingId = "")
        }
        // A different song opened. Count it against the current station.
        val completed = if (state.openStartedHere) state.completed + 1 else state.completed
        val songs = state.songsPerStation

        // A switch needs both a full quota and a candidate found within the last START_WINDOW_MS.
        // A stale candidate falls through to the stay branch below, which keeps the station in its
        // last slot so the next song boundary tries again.
        if (completed >= songs && fresh(state, nowMs)) {
            val target = state.stations.firstOrNull { it.id == state.candidateId }
            // The candidate may have been removed from the stations since it was found. In that
            // case the mix stays on the current station.
            if (target == null) return stay(state, fingerprint, WAITING_GAP)
            val oldLead = MetadataTiming.stableLeadMs(audibleLeads[stationId] ?: emptyList())
            val tunedLead = MetadataTiming.stableLeadMs(audibleLeads[target.id] ?: emptyList())
            // When both stations have a stable lead, the switch is not made here. The boundary's
            // fingerprint and elapsed time are parked, and confirmPending decides after the next
            // sample from the current station.
            return if (oldLead != null && tunedLead != null) {
                // Both stations' leads are known: remember the boundary and decide after the
                // next sample from the current station.
                state.copy(
                    openFingerprint = fingerprint,
                    openStartedHere = false,
                    completed = songs - 1,
                    phase = Phase.SEEKING,
                    pendingId = "",
                    pendingFingerprint = fingerprint,
                    pendingAtElapsed = elapsedMs,
                    notice = PREPARING,
                )
            } else {
                // Without both leads there is nothing to time against, so the switch happens at
                // this boundary.
                visit(state, target.id).copy(pendingId = target.id)
            }
        }
        if (completed >= songs) {
            // Owe a transition but have no fresh candidate yet.
            return stay(state, fingerprint, SEEKING)
        }

        // Entering the last slot moves the phase to SEEKING, which lets ensureProbe start probing.
        // With songs = 4, this happens when completed reaches 3.
        val opening = completed >= songs - 1
        return state.copy(
            openFingerprint = fingerprint,
            openStartedHere = true,
            completed = completed,
            phase = if (opening) Phase.SEEKING else Phase.PLAYING,
            notice = if (opening) SEEKING else PLAYING,
            pendingId = "",
            // Entering the last slot starts a fresh round of probes.
            probeMisses = if (opening && state.phase != Phase.SEEKING) emptyList() else state.probeMisses,
        )
    }

    /** Decide a pending boundary after the next audible sample from the old station. */
    fun confirmPending(
        current: MixState,
        nowMs: Long,
        elapsedMs: Long,
        audibleLeads: Map<String, List<Long>>,
    ): MixState {
        // A pendingAtElapsed of zero or below means no boundary is parked.
        if (!current.enabled || current.pendingFingerprint.isBlank() || current.pendingAtElapsed <= 0) {
            return current.copy(pendingId = "")
        }
        val target = current.stations.firstOrNull { it.id == current.candidateId }
        val decision = MetadataTiming.decide(
            samples = audibleLeads[current.audibleId].orEmpty(),
            metadataElapsedMs = current.pendingAtElapsed,
            nowElapsedMs = elapsedMs,
            candidateReady = target != null && fresh(current, nowMs),
            candidateLeadMs = target?.let { MetadataTiming.stableLeadMs(audibleLeads[it.id].orEmpty()) },
            candidateAgeMs = nowMs - current.candidateAtMs,
        )
        if (decision.switch && target != null) {
            return visit(current, target.id).copy(pendingId = target.id)
        }
        // Either keep waiting for the decision, or give up the switch and make the pending
        // song the open song in its last slot.
        val notice = decision.notice
        // A non-null waitMs keeps the boundary parked for a later call. A null one abandons the
        // switch, and the parked song becomes the open song in the last slot.
        return if (decision.waitMs != null) {
            current.copy(pendingId = "", notice = PREPARING)
        } else {
            current.copy(
                openFingerprint = current.pendingFingerprint,
                openStartedHere = true,
                completed = (current.songsPerStation - 1).coerceAtLeast(0),
                phase = Phase.SEEKING,
                notice = notice,
                pendingId = "", pendingFingerprint = "", pendingAtElapsed = 0,
            )
        }
    }

    /**
     * Stay on the current station. [fingerprint] is the song the player is on now, or blank
     * when it is unknown.
     */
    fun keepCurrent(current: MixState, fingerprint: String): MixState {
        // A new, known song on the player takes the last slot. Otherwise the candidate is dropped
        // and the current song stays open.
        if (fingerprint.isNotBlank() && fingerprint != current.openFingerprint && current.openFingerprint.isNotBlank()) {
            // The player is on a new song: make it the open song in its last slot.
            return stay(current, fingerprint, WAITING_GAP)
        }
        return current.copy(
            candidateId = "", candidateAtMs = 0,
            pendingId = "",
            phase = if (current.enabled) Phase.SEEKING else Phase.OFF,
            notice = WAITING_GAP,
        )
    }

    /**
     * A probed station reported a title. The first confirmed song becomes the probe baseline;
     * a later, different confirmed song makes the station the candidate.
     */
    fun onProbeTitle(
        current: MixState,
        stationId: String,
        rawTitle: String?,
        rawArtist: String?,
        stationName: String,
        nowMs: Long,
    ): MixState {
        // Titles are ignored unless the mix is seeking and they come from the station being
        // probed. Results from a probe that has been replaced are dropped.
        if (!current.enabled || current.phase != Phase.SEEKING || stationId != current.probeId) return current
        val evaluated = UniversalMetadata.evaluate(rawTitle, rawArtist, stationName, IdentificationMethod.ICY, nowMs)
        if (evaluated.validationStatus != ValidationStatus.CONFIRMED || evaluated.fingerprint.isBlank()) {
            return current
        }
        val baseline = current.probeBaseline
        // The first confirmed title only sets the baseline. A later, different one shows a song
        // boundary on that station, so the station becomes the candidate.
        return if (baseline.isBlank()) {
            current.copy(probeBaseline = evaluated.fingerprint)
        } else if (evaluated.fingerprint == baseline) {
            current
        } else {
            // The baseline moves to the new song, so a further change refreshes candidateAtMs and
            // restarts the freshness window.
            current.copy(candidateId = stationId, candidateAtMs = nowMs, probeBaseline = evaluated.fingerprint)
        }
    }

    /** A housekeeping probe failed: remember it and move to the next station. */
    fun onProbeFailed(current: MixState, stationId: String, nowMs: Long): MixState {
        if (stationId != current.probeId) return current
        // distinct keeps a station that fails twice from appearing twice in the miss list.
        val misses = (current.probeMisses + stationId).distinct()
        // The audible station and every missed station are skipped. When none remain, probeId is
        // cleared, and ensureProbe finds nothing until the misses are reset by stay, visit or a
        // new entry into the last slot.
        val next = current.stations.firstOrNull { it.id != current.audibleId && it.id !in misses }
            ?: return current.copy(probeId = "", probeBaseline = "", probeMisses = misses, pendingId = "", notice = WAITING_GAP)
        return current.copy(
            probeId = next.id, probeSinceMs = nowMs, probeBaseline = "",
            probeMisses = misses, pendingId = "", notice = SEEKING,
        )
    }

    /** Pick the next station to probe, or wait when every candidate is missed. */
    fun ensureProbe(current: MixState, nowMs: Long): MixState {
        if (!current.enabled || current.phase != Phase.SEEKING) return current.copy(probeId = "", probeBaseline = "")
        if (current.probeId.isNotBlank()) return current
        val next = current.stations.firstOrNull { it.id != current.audibleId && it.id !in current.probeMisses }
        return if (next == null) {
            current.copy(notice = WAITING_GAP)
        } else {
            current.copy(probeId = next.id, probeSinceMs = nowMs, probeBaseline = "", notice = SEEKING)
        }
    }

    fun fresh(state: MixState, nowMs: Long): Boolean {
        if (state.candidateId.isBlank()) return false
        val age = nowMs - state.candidateAtMs
        // Found at 100_000, a candidate is fresh through 120_000 inclusive. A negative age, when
        // nowMs is earlier than candidateAtMs, also counts as stale.
        return age in 0..START_WINDOW_MS
    }

    fun displayedNext(state: MixState, nowMs: Long): String? {
        if (!fresh(state, nowMs)) return null
        return state.stations.firstOrNull { it.id == state.candidateId }?.name
    }

    /**
     * Persists only the setup: the enabled flag, songs per station and the stations. The live
     * mix state is not saved.
     */
    fun encode(state: MixState): String {
        // Only the setup is written. decode rebuilds the live fields from their defaults.
        val stations = JSONArray()
        state.stations.forEach { station ->
            stations.put(
                JSONObject()
                    .put("id", station.id)
                    .put("name", station.name)
                    .put("url", station.url)
                    .put("codec", station.codec),
            )
        }
        return JSONObject()
            .put("enabled", state.enabled)
            .put("songs", state.songsPerStation)
            .put("stations", stations)
            .toString()
    }

    fun decode(raw: String?): MixState {
        if (raw.isNullOrBlank()) return MixState()
        // Malformed JSON yields the default state rather than an exception.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return MixState()
        val stationArray = root.optJSONArray("stations") ?: JSONArray()
        val decodedStations = buildList {
            for (index in 0 until stationArray.length()) {
                val item = stationArray.optJSONObject(index) ?: continue
                add(
                    DjStation(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        url = item.optString("url"),
                        codec = item.optString("codec"),
                    ),
                )
            }
        }
        val stations = normalize(decodedStations)
        // Saved data turns the mix on only if at least MIN_STATIONS stations still pass normalize
        // after loading.
        val active = root.optBoolean("enabled") && stations.size >= MIN_STATIONS
        return MixState(
            enabled = active,
            songsPerStation = songsOrDefault(root.optInt("songs", DEFAULT_SONGS)),
            stations = stations,
            phase = if (active) Phase.WAITING else Phase.OFF,
            notice = if (active) WAITING_INFO else "",
        )
    }

    // ---- helpers ---------------------------------------------------------------------------

    fun normalize(rows: List<DjStation>): List<DjStation> = rows
        .filter { it.id.isNotBlank() && it.name.isNotBlank() && playable(it) }
        .distinctBy { it.id }
        .take(MAX_STATIONS)

    /** Same playability rule the rest of the player uses, applied to a saved station. */
    fun playable(station: DjStation): Boolean {
        if (!RadioPlayback.canPlay(RadioStation(station.id, station.name, station.url, "", "", "", codec = station.codec))) return false
        // A URL that fails to parse gives an empty path, so the station is rejected.
        val path = runCatching { URI(station.url).path.orEmpty() }.getOrDefault("")
        // The path must be non-empty, not just "/", and must not contain "/channel/".
        return path.isNotBlank() && path != "/" && "/channel/" !in path
    }

    /**
     * Only 3, 4 or 5 are accepted; for example, 7 becomes 4.
     */
    fun songsOrDefault(value: Int): Int = if (value in SONG_CHOICES) value else DEFAULT_SONGS

    /** Switch the audible station to [targetId] and start counting afresh there. */
    private fun visit(current: MixState, targetId: String): MixState = current.copy(
        audibleId = targetId,
        openFingerprint = "",
        openStartedHere = false,
        completed = 0,
        phase = Phase.WAITING,
        notice = WAITING_INFO,
        candidateId = "",
        candidateAtMs = 0,
        probeId = "",
        probeBaseline = "",
        probeSinceMs = 0,
        probeMisses = emptyList(),
        pendingFingerprint = "",
        pendingAtElapsed = 0,
    )

    /**
     * Keep listening on the current station with [openFingerprint] as the open song in its
     * last slot, dropping the candidate and any pending boundary.
     */
    private fun stay(state: MixState, openFingerprint: String, notice: String): MixState = state.copy(
        openFingerprint = openFingerprint,
        openStartedHere = true,
        completed = state.songsPerStation - 1,
        phase = Phase.SEEKING,
        notice = notice,
        candidateId = "",
        candidateAtMs = 0,
        probeMisses = emptyList(),
        pendingId = "",
        pendingFingerprint = "",
        pendingAtElapsed = 0,
    )

    private fun expireProbe(current: MixState, nowMs: Long): MixState {
        if (current.probeId.isBlank() || current.probeSinceMs <= 0) return current
        // PROBE_LIMIT_MS is 480_000 ms (8 minutes), measured from probeSinceMs.
        if (nowMs - current.probeSinceMs < PROBE_LIMIT_MS) return current
        // Timing out counts as a miss, but a candidate already in hand is never abandoned.
        if (fresh(current, nowMs)) return current
        return onProbeFailed(current, current.probeId, nowMs)
    }

    /** The mix's states. */
    enum class Phase {
        OFF,
        PLAYING,
        SEEKING,
        WAITING,
    }
}
