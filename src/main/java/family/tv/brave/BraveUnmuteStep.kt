package family.tv.brave

/** Whether the single Brave unmute must be centered now. */
enum class BraveUnmuteStep {
    /**
     * Nothing is to be done on this pass.
     */
    NONE,
    REQUEST_FOCUS,
    CENTER;
}
