package family.tv.brave

import android.content.Context
import android.media.session.MediaSessionManager

/**
 * Looks at the active media sessions to tell whether Brave is producing audio.
 *
 * Without access to the sessions the answer is UNVERIFIED. A pause action is
 * only offered when the Brave session is seen PLAYING.
 */
object BraveSessionGate {

    /**
     * The answer is UNVERIFIED, never SILENT, whenever the media session service or its session
     * list cannot be read.
     */
    fun look(context: Context): ExternalLook {
        val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager
            ?: return ExternalLook(ExternalAudio.UNVERIFIED)
        // Reading the sessions may throw when access is not granted → UNVERIFIED.
        val sessions = runCatching {
            manager.getActiveSessions(null)
        }.getOrNull() ?: return ExternalLook(ExternalAudio.UNVERIFIED)

        // Only the first Brave session is judged and paused; any further Brave sessions are
        // ignored here.
        val session = sessions.firstOrNull { it.packageName == BraveWatch.PACKAGE }
        if (session == null) {
            // No session here belongs to Brave, so this call always yields UNVERIFIED.
            return ExternalLook(interpret(sessions.map {
                ExternalSight(it.packageName ?: "", it.playbackState?.state)
            }))
        }
        val audio = interpret(listOf(
            ExternalSight(session.packageName, session.playbackState?.state)
        ))
        // A pause is offered only while PLAYING, and any failure inside the pause call is
        // swallowed.
        val pause = if (audio == ExternalAudio.PLAYING) {
            { runCatching { session.transportControls.pause() }; Unit }
        } else {
            null
        }
        return ExternalLook(audio, pause)
    }
}

/**
 * Judges the sessions of [target]: any playing or buffering → PLAYING, all
 * paused, stopped or idle → SILENT, anything else or none at all → UNVERIFIED.
 */
fun interpret(sights: List<ExternalSight>?, target: String = BraveWatch.PACKAGE): ExternalAudio {
    if (sights == null) return ExternalAudio.UNVERIFIED
    val own = sights.filter { it.packageName == target }
    // No session of the target counts as unknown rather than silent.
    if (own.isEmpty()) return ExternalAudio.UNVERIFIED
    // 3 = STATE_PLAYING, 6 = STATE_BUFFERING
    if (own.any { it.state == 3 || it.state == 6 }) return ExternalAudio.PLAYING
    // 2 = STATE_PAUSED, 1 = STATE_STOPPED, 0 = STATE_NONE
    return if (own.all { it.state == 2 || it.state == 1 || it.state == 0 }) {
        ExternalAudio.SILENT
    } else {
        ExternalAudio.UNVERIFIED
    }
}
