/*
 * One playable video version of a song, with optional duration.
 */
package family.tv.musicvision

data class QueueTrack(
    val videoId: String,
    val artist: String,
    val title: String,
    val durationMs: Long? = null,
    val reachable: Boolean = true
)
