/*
 * Playback states and failures a video player can report, including blocked autoplay.
 */
package family.tv.musicvision

enum class VideoPlayerEvent {
    PLAYING,
    ENDED,
    ERROR,
    AUTOPLAY_BLOCKED
}
