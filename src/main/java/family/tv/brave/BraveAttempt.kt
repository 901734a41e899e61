/*
 * Tracks one video attempt selected at selectedAt, using volatile fields so other threads see
 * updates: stage timestamps stay 0 until set, results are strings, and claimGesture lets only the
 * first caller record a gesture.
 */
package family.tv.brave

class BraveAttempt(
    val videoId: String,
    val selectedAt: Long,
) {
    @Volatile var braveStartedAt = 0L
    @Volatile var gestureAt = 0L
    @Volatile var focusAt = 0L
    @Volatile var playerAt = 0L
    @Volatile var audioAt = 0L
    @Volatile var muteAt = 0L
    @Volatile var reason = ""
    @Volatile var gestureResult = ""
    @Volatile var focusResult = ""
    @Volatile var refreshResult = ""
    @Volatile var inputFocused = ""
    @Volatile var systemDpad = ""
    @Volatile var allowUnmute = false
    @Volatile var centerPosted = false
    @Volatile var noticeLogged = false
    @Volatile var finished = false

    // Records the gesture time only once, and only while the attempt is still running.
    fun claimGesture(now: Long): Boolean = synchronized(this) {
        // A false return means an earlier call already claimed the gesture or the attempt
        // finished; the lock on this makes the check and the write atomic among concurrent
        // claimGesture callers.
        if (finished || gestureAt != 0L) return@synchronized false
        gestureAt = now
        true
    }
}
