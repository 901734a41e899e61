package family.tv

/**
 * The logic core of metadata timing. Android-free: clock readings arrive
 * only as `nowElapsedMs` and `elapsedMs` values, so every function here is a
 * pure function of its inputs.
 *
 * It measures how far ahead of the audible boundary the metadata for a
 * track arrives, and uses that lead to decide when to switch to a
 * transition target.
 */
object MetadataTiming {

    /** The kinds of marks a timing sample is made of. */
    enum class Event {
        /** Metadata for a station's track was received. */
        METADATA,
        /** Artwork for a station's track was shown. */
        ARTWORK,
        /** The station's audio became audible. */
        AUDIBLE,
        /** A probe's prepare work finished; carries [Mark.prepareMs]. */
        PROBE_READY
    }

    /**
     * One timing mark. [bufferAheadMs] and [prepareMs] default to the -1
     * "not observed" sentinel so minimal marks can be built.
     */
    data class Mark(
        val stationId: String,
        val fingerprint: String,
        val event: Event,
        val elapsedMs: Long,
        val bufferAheadMs: Long = -1,
        val prepareMs: Long = -1
    )

    /** Bounded log of the most recent marks, capped at [MAX_MARKS]. */
    data class Log(val marks: List<Mark> = emptyList()) {
        /** Append [mark], evicting the oldest so at most [MAX_MARKS] remain. */
        fun add(mark: Mark): Log =
            copy(marks = (marks + mark).takeLast(MAX_MARKS))
    }

    /** The wait decision for a transition target plus the notice text
     *  shown for it. */
    data class Decision(val switch: Boolean, val waitMs: Long?, val notice: String)

    /** Maximum number of marks kept in a [Log]. */
    const val MAX_MARKS = 32

    /** Window (ms) after the predicted boundary in which a switch may still
     *  happen. */
    const val CONFIRM_WINDOW_MS = 1500L

    /**
     * The latest [stationId] entry matching [event] and [fingerprint] —
     * entries accumulate and never update in place, so the tail is newest.
     */
    private fun Log.last(
        stationId: String,
        event: Event,
        fingerprint: String
    ): Mark? = marks.lastOrNull {
        it.stationId == stationId && it.event == event &&
            it.fingerprint == fingerprint
    }

    /**
     * Ms between the newest metadata and artwork marks sharing [stationId]
     * and [fingerprint], or null when either mark is absent or the artwork
     * mark came before the metadata mark.
     */
    fun artworkDelayMs(log: Log, stationId: String, fingerprint: String): Long? {
        val metadata = log.last(stationId, Event.METADATA, fingerprint)?.elapsedMs
            ?: return null
        val artwork = log.last(stationId, Event.ARTWORK, fingerprint)?.elapsedMs
            ?: return null
        // An artwork mark earlier than the metadata mark gives null rather than a negative delay.
        return (artwork - metadata).takeIf { it >= 0 }
    }

    /**
     * The latest recorded probe prepare time for [stationId], or null when
     * no PROBE_READY mark with an observed prepare time exists.
     */
    fun probePrepareMs(log: Log, stationId: String): Long? =
        log.marks.lastOrNull {
            // Skips marks still carrying the -1 sentinel, so an older observed value wins over a
            // newer unobserved one.
            it.stationId == stationId && it.event == Event.PROBE_READY && it.prepareMs >= 0
        }?.prepareMs

    /**
     * Every metadata→audible lead for [stationId] in [log]: each AUDIBLE
     * mark paired with the nearest earlier METADATA mark carrying the same
     * fingerprint, yielding the ms from the metadata to the audible
     * boundary. Audible marks without an earlier same-fingerprint metadata
     * mark contribute nothing.
     */
    fun leadsMs(log: Log, stationId: String): List<Long> {
        val metadata = log.marks.filter {
            it.stationId == stationId && it.event == Event.METADATA
        }
        // Yields at most one lead per audible mark, in log order.
        return log.marks.mapNotNull { audible ->
            if (audible.stationId != stationId || audible.event != Event.AUDIBLE) {
                return@mapNotNull null
            }
            // Takes the last qualifying mark in log order, so one metadata mark can pair with
            // several audible marks.
            metadata.lastOrNull {
                it.fingerprint == audible.fingerprint && it.elapsedMs <= audible.elapsedMs
            }?.let { (audible.elapsedMs - it.elapsedMs).takeIf { lead -> lead >= 0 } }
        }
    }

    /** Minimum samples before a lead may cause waiting. */
    const val MIN_SAMPLES = 2

    /** Maximum sample spread (ms, inclusive) for a stable lead. */
    const val MAX_SPREAD_MS = 4000L

    /**
     * The lead the policy may act on: the median of [samples] once at least
     * [MIN_SAMPLES] exist and their spread (max − min) is at most
     * [MAX_SPREAD_MS]; null otherwise — too few or too erratic samples mean
     * "not enough measurement".
     */
    fun stableLeadMs(samples: List<Long>): Long? {
        // This also keeps an empty list away from max() and min(), which throw on an empty
        // collection.
        if (samples.size < MIN_SAMPLES) return null
        // The bound is inclusive, so samples of 1000 and 5000 (spread 4000) still count as stable.
        if (samples.max() - samples.min() > MAX_SPREAD_MS) return null
        // Upper median: for an even count this takes the higher middle value, so [1000, 3000]
        // yields 3000 and four samples yield sorted index 2.
        return samples.sorted()[samples.size / 2]
    }

    /**
     * The wait decision for a transition target, evaluated at
     * [nowElapsedMs]. A stable lead and a ready candidate with a known lead
     * are required; otherwise there is not enough measurement. The boundary
     * is predicted as metadata + lead: before it → wait the remaining ms;
     * past predicted + 1.5 s → wait for an opening; inside the window →
     * switch when the candidate's age is within its lead plus 1.5 s,
     * otherwise wait for an opening. A switch carries waitMs 0.
     * [bufferAheadMs] is accepted but not consulted.
     */
    fun decide(
        samples: List<Long>,
        metadataElapsedMs: Long,
        nowElapsedMs: Long,
        candidateReady: Boolean,
        candidateLeadMs: Long?,
        candidateAgeMs: Long,
        bufferAheadMs: Long = -1
    ): Decision {
        // Both failure paths give the same notice, so callers cannot tell which input was missing.
        val lead = stableLeadMs(samples) ?: return Decision(false, null, "Not enough measurement")
        if (candidateLeadMs == null || !candidateReady) {
            return Decision(false, null, "Not enough measurement")
        }
        val predicted = metadataElapsedMs + lead
        // Same value as CONFIRM_WINDOW_MS.
        val confirmWindowMs = 1500L
        return when {
            // For example, metadata at 10000 with a lead of 3000 predicts 13000, so now 12000
            // waits 1000 ms.
            nowElapsedMs < predicted ->
                Decision(false, predicted - nowElapsedMs, "Preparing the transition")
            // Inclusive window: with predicted at 13000, now equal to 14500 still falls through to
            // the age check.
            nowElapsedMs > predicted + confirmWindowMs ->
                Decision(false, null, "Waiting for an opening")
            // A negative age never switches. The upper bound is inclusive: with a candidate lead
            // of 2000, ages 0 to 3500 switch.
            candidateAgeMs < 0 || candidateAgeMs > candidateLeadMs + confirmWindowMs ->
                Decision(false, null, "Waiting for an opening")
            else ->
                Decision(true, 0, "Preparing the transition")
        }
    }
}
