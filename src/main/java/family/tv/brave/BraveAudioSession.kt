/*
 * Holds the one current playback attempt and ties its end to radio ownership. begin replaces any
 * open attempt. finish closes an attempt once under its own lock, logs its timestamps and moves it
 * to last. Except for "audio-visible", which only reports focus loss, the end reason goes to
 * RadioOwnership.finish. The RoomAction that comes back may pause external audio and then resume
 * the radio through the armed closure.
 */
package family.tv.brave

import android.os.SystemClock
import android.util.Log

object BraveAudioSession {
    @Volatile
    var current: BraveAttempt? = null
    @Volatile
    var last: BraveAttempt? = null
    @Volatile
    private var resumeRadio: (() -> Unit)? = null
    @Volatile
    var suspendedRadio: Boolean = false

    fun armResume(resume: () -> Unit) {
        // Only one closure is kept; each call replaces the previous one.
        resumeRadio = resume
    }

    /** Marks the radio as suspended and arms the closure that restores it. */
    fun noteSuspension(restore: () -> Unit) {
        suspendedRadio = true
        armResume(restore)
        RadioOwnership.open("", true, RoomMode.VIDEO_AUDIO)
    }
    private fun apply(action: RoomAction) {
        // The closure is cleared before it runs, so it fires at most once per arming.
        if (!action.resumeRadio) return
        suspendedRadio = false
        val resume = resumeRadio
        resumeRadio = null
        resume?.invoke()
    }
    fun returned(
        external: ExternalAudio = ExternalAudio.UNVERIFIED,
        pauseExternal: () -> Unit = {},
    ) {
        val attempt = current
        // Without an open attempt, RadioOwnership is still told of the return.
        if (attempt != null && !attempt.finished)
            finish(attempt, "returned", external, pauseExternal)
        else resolve(RadioOwnership.finish("returned", external), pauseExternal)
    }
    fun cancel() {
        val attempt = current
        if (attempt != null && !attempt.finished) finish(attempt, "cancelled")
        else resolve(RadioOwnership.finish("cancelled"), {})
    }
    fun manualRecover() {
        resolve(RadioOwnership.manualRecover(), {})
    }
    fun begin(videoId: String, keepSuspension: Boolean = false): BraveAttempt {
        current?.let { finish(it, "replaced") }
        // Unless asked to keep it, a new attempt clears the suspended flag.
        if (!keepSuspension) suspendedRadio = false
        val attempt = BraveAttempt(videoId, SystemClock.uptimeMillis())
        current = attempt
        return attempt
    }
    fun finish(
        attempt: BraveAttempt,
        reason: String,
        external: ExternalAudio = ExternalAudio.UNVERIFIED,
        pauseExternal: () -> Unit = {},
    ) {
        // Check and set under the attempt's lock let only the first caller proceed; later calls
        // return without logging or touching the radio.
        synchronized(attempt) {
            if (attempt.finished) return
            attempt.finished = true
            attempt.reason = reason
        }
        Log.i(
            "FamilyTvBrave",
            "video=${attempt.videoId} selected=${attempt.selectedAt} brave=${attempt.braveStartedAt} " +
                    "player=${attempt.playerAt} mute=${attempt.muteAt} focus=${attempt.focusAt} " +
                    "focusResult=${attempt.focusResult} refresh=${attempt.refreshResult} inputFocus=${attempt.inputFocused} " +
                    "systemDpad=${attempt.systemDpad} dpad=${attempt.gestureAt} dpadResult=${attempt.gestureResult} " +
                    "audio=${attempt.audioAt} reason=$reason"
        )
        last = attempt
        // The identity check keeps an attempt started later from being cleared when an older one
        // finishes.
        if (current === attempt) current = null
        if (reason == "audio-visible") RadioOwnership.focusLost()
        else resolve(RadioOwnership.finish(reason, external), pauseExternal)
    }
    private fun resolve(action: RoomAction, pauseExternal: () -> Unit) {
        // External audio is paused before the radio resumes.
        if (action.pauseExternal) pauseExternal()
        apply(action)
    }
}
