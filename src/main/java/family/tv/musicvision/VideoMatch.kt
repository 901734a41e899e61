/*
 * Immutable record of one song's cached video lookup, including its verification flag and last
 * check time.
 */
package family.tv.musicvision

import java.time.Instant

data class VideoMatch(
    val fingerprint: String,
    val artist: String,
    val title: String,
    val videoId: String,
    val videoUrl: String,
    val channelName: String,
    val durationSeconds: Int?,
    val kind: VideoKind,
    val verified: Boolean,
    val lastCheckedAt: Instant?
)
