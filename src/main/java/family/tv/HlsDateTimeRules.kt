/*
 * Rewrites slash-dated program-date-time tags into ISO dates for one host, returning other text
 * unchanged.
 */
package family.tv

import java.time.LocalDate
import java.time.OffsetDateTime

object HlsDateTimeRules {
    private val legacy = Regex("""(?m)^(#EXT-X-PROGRAM-DATE-TIME:)(\d{1,2})/(\d{1,2})/(\d{4})(T\d{2}:\d{2}:\d{2}(?:\.\d+)?(?:Z|[+-]\d{2}:\d{2}))(\r?)$""")

    fun normalize(host: String?, text: String): String {
        if (!host.equals("30a-tv.com", ignoreCase = true)) return text
        return legacy.replace(text) { m ->
            runCatching {
                // The first number is the month, so 05/03/2024 becomes 2024-05-03.
                val date = LocalDate.of(m.groupValues[4].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
                val fixed = "$date${m.groupValues[5]}"
                // Parsing checks the rebuilt stamp; any exception keeps the original line.
                OffsetDateTime.parse(fixed)
                // Group 6 re-adds a trailing carriage return, keeping CRLF lines intact.
                m.groupValues[1] + fixed + m.groupValues[6]
            }.getOrElse { m.value }
        }
    }
}
