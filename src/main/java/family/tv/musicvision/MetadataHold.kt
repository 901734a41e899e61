package family.tv.musicvision

/**
 * Decides whether the display follows the current metadata, holds the accepted
 * song after unreliable metadata was ignored, or turns neutral once that hold
 * has lasted too long.
 */
object MetadataHold {

    /** How long unreliable metadata is held before the display turns neutral. */
    const val NEUTRAL_AFTER_MS: Long = 15 * 60 * 1000L

    enum class Phase {
        /** Fresh metadata drives the display. */
        CURRENT,

        /** Unreliable metadata after the last song change: hold the accepted song. */
        HELD,

        /** Held for at least [NEUTRAL_AFTER_MS]: neutral, never stale metadata. */
        NEUTRAL,
    }

    /**
     * The display state for the current instant.
     *
     * @param lastSongAtMs when the accepted song last changed (0 = no song yet).
     * @param heldAtMs when unreliable metadata was first ignored (0 = never).
     */
    fun phase(lastSongAtMs: Long, heldAtMs: Long, nowMs: Long): Phase = when {
        // No unreliable metadata during the current song: fresh data drives the display.
        heldAtMs <= 0L || lastSongAtMs <= 0L || heldAtMs < lastSongAtMs -> Phase.CURRENT
        // Reached only when unreliable metadata arrived at or after the last song change; without
        // a usable clock the hold cannot be timed, so keep holding.
        nowMs <= 0L -> Phase.HELD
        // Inclusive boundary: heldAt 1,000,000 and now 1,900,000 give 900,000 ms, exactly 15
        // minutes, so NEUTRAL.
        nowMs - heldAtMs >= NEUTRAL_AFTER_MS -> Phase.NEUTRAL
        else -> Phase.HELD
    }
}
