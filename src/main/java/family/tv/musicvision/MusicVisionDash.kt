/*
 * Immutable snapshot of everything the dashboard shows: the song summary, recent plays, counts,
 * status lines and storage state, gathered for one render.
 */
package family.tv.musicvision

internal data class MusicVisionDash(
    val summary: DailySongSummary?,
    val recent: List<SongPlay>,
    val catalogCount: Int,
    val historyCount: Int,
    val collectorLine: String,
    val syncLine: String,
    val storage: ExternalStorageStatus,
    val recognitionLine: String,
    val deviceLine: String,
    val localVideoCount: Int
)
