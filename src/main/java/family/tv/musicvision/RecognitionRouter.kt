/*
 * Maps a validation status to a recognition step, and spaces acoustic attempts at least 45 seconds
 * apart.
 */
package family.tv.musicvision

object RecognitionRouter {
    const val ACOUSTIC_GAP_MS = 45_000L

    fun step(status: ValidationStatus, acousticAuthorized: Boolean): RecognitionStep =
        when (status) {
            ValidationStatus.CONFIRMED -> RecognitionStep.RECORD
            // Unconfirmed or failed results fall back to acoustic recognition only when it is
            // authorized.
            ValidationStatus.CANDIDATE, ValidationStatus.FAILED,
            -> if (acousticAuthorized) RecognitionStep.ACOUSTIC else RecognitionStep.HOLD
            ValidationStatus.REJECTED -> RecognitionStep.HOLD
        }

    /**
     * With the last attempt at 10000 and now at 50000, the gap of 40000 is too short.
     */
    fun mayAttemptAcoustic(authorized: Boolean, lastAttemptMs: Long, nowMs: Long): Boolean =
        authorized && nowMs - lastAttemptMs >= ACOUSTIC_GAP_MS
}
