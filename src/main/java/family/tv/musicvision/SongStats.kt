package family.tv.musicvision

import java.time.LocalDate
import java.time.ZoneId

object SongStats {

    /**
     * Top-20 list counts **plays** (each play row), ordered by play count descending. The unique
     * song count is the number of distinct fingerprints.
     */
    fun summarize(
        plays: List<SongPlay>,
        date: LocalDate,
        zone: ZoneId,
    ): DailySongSummary {
        val fps = linkedSetOf<String>()
        // Keyed by the artist and title text, so different fingerprints with identical labels
        // share one top-list entry.
        val labels = mutableMapOf<String, Int>()
        plays.forEach { play ->
            fps.add(play.fingerprint)
            val label = "${play.artist} — ${play.title}"
            labels[label] = (labels[label] ?: 0) + 1
        }
        // The sort is stable and the map keeps insertion order, so tied counts stay in
        // first-played order.
        val top = labels.entries
            .sortedByDescending { it.value }
            .take(20)
            .map { it.key to it.value }
        return DailySongSummary(
            date,
            zone,
            plays.size,
            fps.size,
            top,
        )
    }
}
