package family.tv.musicvision

import java.time.Instant

/**
 * One play event of a song on a station.
 */
data class SongPlay(
    val id: Long = 0L,
    val fingerprint: String,
    val artist: String,
    val title: String,
    val rawMetadata: String,
    val stationId: String,
    val stationName: String,
    val playedAt: Instant,
    val source: String = "icy_media3",
    val deviceId: String = "",
    val playKey: String = "",
)
