package family.tv.brave

/** The phases of one handoff between the radio and Brave. */
enum class HandoffPhase {
    RADIO_PLAYING,
    VIDEO_MUTED,
    VIDEO_AUDIO,
    RETURN_PENDING,
    RADIO_RESUMED,
    MANUAL_RECOVERY_REQUIRED,
}
