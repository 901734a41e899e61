/*
 * Session state: listen mode, whether radio was paused, pinned song, user notice.
 */
package family.tv.musicvision

data class VideoAudioState(
    val mode: VideoListenMode,
    val radioWasPlaying: Boolean = false,
    val pinnedSongKey: String = "",
    val notice: String = "",
)
