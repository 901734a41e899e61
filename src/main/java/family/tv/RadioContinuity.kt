package family.tv

/** Pure orchestration contract for radio wake/background state. */
object RadioContinuity {
    const val LOG_TAG = "FamilyRadioPower"

    fun keepScreenOn(radioVisible: Boolean, playing: Boolean, buffering: Boolean = false): Boolean =
        radioVisible && (playing || buffering)

    /**
     * Full-screen video always holds the screen on; otherwise the screen is held
     * only while a visible radio session is playing or buffering.
     */
    fun playbackScreenHold(
        activityVisible: Boolean,
        radioSession: Boolean,
        playing: Boolean,
        buffering: Boolean,
        fullscreenVideo: Boolean = false,
    ): Boolean = fullscreenVideo || keepScreenOn(activityVisible && radioSession, playing, buffering)

    /**
     * The name keeps only letters, digits and underscores, capped at 32 chars, so "screen-off!"
     * logs as event=screenoff.
     */
    fun event(name: String, playing: Boolean, playbackState: Int, screenInteractive: Boolean): String =
        "event=${name.filter { it.isLetterOrDigit() || it == '_' }.take(32)} " +
            "playing=$playing state=$playbackState screen=$screenInteractive"

    /**
     * Buffering alone does not qualify here, unlike in keepScreenOn.
     */
    fun playbackMayContinueInBackground(playing: Boolean): Boolean = playing
}
