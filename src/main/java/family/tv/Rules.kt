/*
 * Maps free-text channel metadata to fixed labels, derives channel ids from stream URLs, screens
 * stream URLs, filters channel lists and flips favorite sets. It also turns local start and end
 * times into recording entries, parses compact timestamps with offsets, extracts season and
 * episode numbers from titles, and maps playback error codes to user messages. Every function is a
 * pure helper on its arguments: nothing is shared between calls and no call order is required.
 */
package family.tv

import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

object Rules {
    /**
     * Matching is on the trimmed, lowercased value; anything unmatched becomes lowercase "other",
     * unlike the capitalized fallback in country.
     */
    fun language(value: String): String = when (value.trim().lowercase()) {
        "es", "spa", "español", "spanish" -> "Spanish"
        "en", "eng", "english" -> "English"
        "pt", "por", "portuguese", "português" -> "Portuguese"
        else -> "other"
    }

    /**
     * Unknown values come back trimmed with their original casing, and a blank value becomes
     * "Other".
     */
    fun country(value: String): String = when (value.trim().lowercase()) {
        "cl", "chile" -> "Chile"
        "us", "usa", "united states" -> "USA"
        "br", "brazil", "brasil" -> "Brazil"
        else -> value.trim().ifBlank { "Other" }
    }

    /**
     * The argument is lowercased but not trimmed, so " chile" falls through to "Other"; full names
     * and two-letter codes are both accepted.
     */
    fun region(country: String): String = when (country.lowercase()) {
        "chile", "mexico", "brazil", "peru", "colombia", "argentina", "uruguay", "ecuador", "venezuela", "dominican republic", "republica dominicana",
        "cl", "mx", "br", "pe", "co", "ar", "uy", "ec", "ve", "do" -> "Latin America"
        "united states", "usa", "us" -> "USA"
        "puerto rico", "pr" -> "Puerto Rico"
        "spain", "france", "germany", "italy", "portugal", "united kingdom",
        "es", "fr", "de", "it", "pt", "uk", "gb" -> "Europe"
        "india", "china", "japan", "korea", "singapore",
        "in", "cn", "jp", "kr", "sg" -> "Asia"
        else -> "Other"
    }

    /**
     * Takes the first 12 digest bytes as 24 lowercase hex characters, so the same URL always
     * yields the same id.
     */
    fun id(url: String): String = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

    /**
     * Any parse error yields false; only https URLs with a host and no user info or fragment pass.
     */
    fun safeStream(url: String): Boolean = runCatching { val uri = URI(url); uri.scheme == "https" && uri.host.isNullOrBlank().not() && uri.userInfo == null && uri.fragment == null }.getOrDefault(false)

    /**
     * Keeps the first channel for each trimmed URL, in the original order.
     */
    fun deduplicate(items: List<Channel>): List<Channel> = items.distinctBy { it.url.trim() }

    /**
     * The language sentinel is lowercase "all", while the country and category sentinels are
     * "All"; category and query are case-insensitive substring matches.
     */
    fun filter(items: List<Channel>, language: String, country: String, category: String, query: String, favorites: Set<String>, onlyFavorites: Boolean): List<Channel> = items.asSequence()
        .filter { language == "all" || it.language.equals(language, true) }
        .filter { country == "All" || it.country.equals(country, true) }
        .filter { category == "All" || it.group.contains(category, true) }
        .filter { query.isBlank() || it.name.contains(query, true) }
        .filter { !onlyFavorites || it.id in favorites }
        .toList()

    fun toggleFavorite(ids: Set<String>, id: String): Set<String> = if (id in ids) ids - id else ids + id

    fun schedule(channel: Channel, date: LocalDate, start: LocalTime, end: LocalTime, zone: ZoneId): Recording {
        // Equal times are rejected because they would give a zero-length window.
        require(start != end) { "Start and end must differ" }
        // An end before the start means the recording runs past midnight
        val endDate = if (end < start) date.plusDays(1) else date
        val startDate = LocalDateTime.of(date, start)
        val endDateTime = LocalDateTime.of(endDate, end)
        // A time in a spring-forward gap has no valid offset and one in a fall-back overlap has
        // two, so both cases throw here.
        require(zone.rules.getValidOffsets(startDate).size == 1 && zone.rules.getValidOffsets(endDateTime).size == 1) { "Ambiguous or missing DST time: choose another time" }
        val startsAt = startDate.atZone(zone).toInstant()
        val endsAt = endDateTime.atZone(zone).toInstant()
        // No recorder runs; the state only reflects whether the channel permits recording.
        val state = if (channel.recordingAllowed) "UNSUPPORTED_RECORDER" else "BLOCKED_PERMISSION"
        return Recording(UUID.randomUUID().toString(), channel.id, channel.name, startsAt, endsAt, state, zone.id)
    }

    /**
     * "20240101120000 +0100" has its space removed so the "xx" offset pattern can parse it; bad
     * input throws.
     */
    fun xmlTime(value: String): Instant = OffsetDateTime.parse(value.trim().replace(" ", ""), DateTimeFormatter.ofPattern("yyyyMMddHHmmssxx")).toInstant()

    /**
     * "Show.Name.S01E05.mkv" gives ("Show Name", 1, 5); a title without an SxxEyy marker gives
     * null.
     */
    fun episode(name: String): Triple<String, Int, Int>? = Regex("(?i)(.*?)\\s*[. _-]*S(\\d{1,2})E(\\d{1,3}).*").matchEntire(name)?.let { Triple(it.groupValues[1].replace('.', ' ').trim(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }

    /**
     * Checks are case-sensitive and run in order, so a code containing both NETWORK and DRM gets
     * the connection message.
     */
    fun playbackError(code: String): String = when {
        code.contains("NETWORK") || code.contains("CONNECTION") -> "Connection unavailable. Check network and retry."
        code.contains("DRM") -> "Protected source. Use the provider’s official app."
        code.contains("PARSING") -> "Unsupported or invalid stream. Check the source."
        else -> "Playback unavailable. The source may be offline, restricted, or unsupported."
    }
}
