package family.tv.musicvision

import java.time.LocalDate
import java.time.ZoneId

/**
 * A calendar day's play summary.
 *
 * [topSongs] holds pairs of title to play count.
 */
data class DailySongSummary(
    val date: LocalDate,
    val zone: ZoneId,
    val plays: Int,
    val uniqueSongs: Int,
    val topSongs: List<Pair<String, Int>>,
)
