/*
 * Answers schedule questions for one channel from a flat list of Program rows: the program on now,
 * the next three, a formatted time span, and status strings for the imported guide. Every function
 * takes the current instant or its data as parameters and keeps no state.
 */
package family.tv

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object EpgGuide {
    /**
     * The start is inclusive and the end exclusive, so a program ending exactly at now is not
     * current. If programs overlap, the first in list order wins.
     */
    fun current(rows: List<Program>, channel: String, now: Instant) =
        rows.firstOrNull { it.channelId == channel && it.start <= now && it.end > now }

    /**
     * Only starts strictly after now count, so the program airing now is left out.
     */
    fun upcoming(rows: List<Program>, channel: String, now: Instant) =
        rows.filter { it.channelId == channel && it.start > now }.sortedBy { it.start }.take(3)

    /**
     * Locale.US keeps day and month names in English whatever the device locale is. The zone
     * decides the printed local times.
     */
    fun time(program: Program, zone: ZoneId = ZoneId.systemDefault()): String {
        val pattern = "EEE d MMM HH:mm z"
        val start = DateTimeFormatter.ofPattern(pattern, Locale.US).format(program.start.atZone(zone))
        val end = DateTimeFormatter.ofPattern(pattern, Locale.US).format(program.end.atZone(zone))
        return "$start – $end"
    }

    /**
     * A missing or blank binding falls back to the trimmed epgId.
     */
    fun lookupId(channelId: String, epgId: String, bindings: Map<String, String>): String =
        bindings[channelId]?.trim().orEmpty().ifBlank { epgId.trim() }

    fun importNotice(error: String, stored: Boolean): String = when {
        error.isBlank() -> ""
        stored -> "Import failed · previous guide kept"
        else -> "Import failed · no guide stored"
    }

    fun state(
        rows: List<Program>,
        channel: String,
        now: Instant,
        importedAt: Long,
        error: String = "",
    ): String {
        val schedule = rows.filter { it.channelId == channel }
        if (schedule.isEmpty()) return "NO SCHEDULE AVAILABLE"
        // Missing and expired schedules are reported before any import error. A failed import with
        // no current rows therefore shows expiry.
        if (schedule.none { it.end > now }) return "Schedule expired · Import a current XMLTV"
        if (error.isNotBlank()) return "Import failed · previous guide kept"
        // Data older than one day is flagged as pending an update.
        return if (importedAt > 0 && now.toEpochMilli() - importedAt > 86_400_000L) {
            "Saved data · Update pending"
        } else {
            "Imported XMLTV guide · Local time"
        }
    }
}
