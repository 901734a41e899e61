package family.tv.brave

/**
 * Pure Brave accessibility [step].
 *
 * Focus is requested only when the correct live video is otherwise proven.
 */
object BraveUnmute {
    const val SENDS_GESTURE = false

    fun step(
        braveWindow: Boolean,
        unmutePresent: Boolean,
        sameVideo: Boolean,
        refreshOk: Boolean,
        inputFocused: Boolean,
        alreadySent: Boolean,
        focusAlreadyRequested: Boolean,
    ): BraveUnmuteStep = when {
        // ALREADY SENT → NONE REGARDLESS OF EVERY INPUT.
        alreadySent -> BraveUnmuteStep.NONE
        // Nothing happens unless the Brave window, the unmute control and the same video are all
        // confirmed.
        !braveWindow || !unmutePresent || !sameVideo -> BraveUnmuteStep.NONE
        // Center once the refresh succeeded and input is focused; otherwise
        // request focus once.
        refreshOk && inputFocused -> BraveUnmuteStep.CENTER
        // Focus is requested at most once. After that, wait until both the refresh and the input
        // focus hold.
        focusAlreadyRequested -> BraveUnmuteStep.NONE
        else -> BraveUnmuteStep.REQUEST_FOCUS
    }
}
