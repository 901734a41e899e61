/*
 * One listed video; kind and streamUrl default to unknown and empty.
 */
package family.tv.musicvision

data class ListedVideo(
    val artist: String,
    val title: String,
    val videoId: String,
    val url: String,
    val kind: VideoKind = VideoKind.UNKNOWN,
    val streamUrl: String = "",
)
