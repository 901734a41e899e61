package family.tv.musicvision

/**
 * A single YouTube video result: its id, title and channel name.
 */
data class YoutubeHit(
    val videoId: String,
    val videoTitle: String,
    val channelName: String,
)
