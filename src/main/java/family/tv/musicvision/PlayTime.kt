package family.tv.musicvision

import java.time.LocalDate
import java.time.ZoneId

/** Calendar-day bounds of stored plays, in epoch milliseconds. */
object PlayTime {
    /** From the first millisecond of [date] in [zone] to the last one before the next day starts. */
    fun dayRange(date: LocalDate, zone: ZoneId): LongRange =
        date.atStartOfDay(zone).toInstant().toEpochMilli() until
            date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
}
