package family.tv.musicvision

import java.time.Instant

/** A song by fingerprint, with its play count and first and last play times. */
data class SongRecord(
    val fingerprint: String,
    val artist: String,
    val title: String,
    val playCount: Int,
    val firstPlayedAt: Instant,
    val lastPlayedAt: Instant,
)
