/*
 * Holds health-check results and derives a state label from ISO-8601 timestamps, where blank or
 * unparseable times count as absent.
 */
package family.tv

import java.time.Instant

data class Health(
    val httpStatus: Int? = null,
    val format: String = "UNKNOWN",
    val checkedAt: String = "",
    val playableAt: String = "",
    val failedAt: String = "",
    val error: String = "",
) {
    fun state(now: Instant = Instant.now()): String {
        val success = runCatching { Instant.parse(playableAt) }.getOrNull()
        val failure = runCatching { Instant.parse(failedAt) }.getOrNull()
        val checked = runCatching { Instant.parse(checkedAt) }.getOrNull()
        // A failure newer than any success wins; equal timestamps fall through.
        if (failure != null && (success == null || failure > success)) return "UNAVAILABLE"
        if (httpStatus != null && httpStatus !in 200..299 && checked != null && (success == null || checked > success)) return "UNAVAILABLE"
        // A success counts only if it is within the last day, allowing up to 300 seconds into the
        // future.
        if (success != null && success <= now.plusSeconds(300) && success > now.minusSeconds(86_400)) return "VERIFIED_PLAYABLE"
        // Reached with no recent success, so a stale non-2xx status still marks the stream
        // unavailable.
        if (httpStatus != null && httpStatus !in 200..299) return "UNAVAILABLE"
        return "UNVERIFIED"
    }
}
