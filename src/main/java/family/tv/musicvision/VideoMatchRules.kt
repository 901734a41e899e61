/*
 * Decides when a cached video match warrants a new search, and sorts channel and title text into a
 * video kind by keyword.
 */
package family.tv.musicvision

import java.time.Instant

object VideoMatchRules {
    /**
     * A null match or an unverified one that was never checked triggers a search, and a verified
     * one never does; any other waits minHours, seven days by default.
     */
    fun shouldSearchAgain(
        existing: VideoMatch?,
        now: Instant = Instant.now(),
        minHours: Long = 7L * 24L
    ): Boolean {
        if (existing == null) return true
        if (existing.verified) return false
        val lastCheckedAt = existing.lastCheckedAt ?: return true
        return lastCheckedAt.plusSeconds(minHours * 3600L).isBefore(now)
    }

    fun classify(channelName: String, videoTitle: String): VideoKind {
        val normalized = "$channelName $videoTitle".lowercase()
            .replace(Regex("[^a-z0-9\\s]"), " ")
            .split(' ')
            .filter { it.isNotBlank() }

        // The first matching branch wins, so "official cover" gives ARTIST_RELATED; tokens must
        // match whole words, so "covers" matches nothing.
        return when {
            "cover" in normalized || "karaoke" in normalized -> VideoKind.ARTIST_RELATED
            "official" in normalized || "vevo" in normalized || normalized.any { it.endsWith("vevo") } -> VideoKind.OFFICIAL_VIDEO
            "live" in normalized || "concert" in normalized || "vivo" in normalized || "concierto" in normalized -> VideoKind.LIVE_PERFORMANCE
            else -> VideoKind.UNKNOWN
        }
    }
}
