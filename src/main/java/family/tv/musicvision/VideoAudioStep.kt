/*
 * One transition result: the next state plus the radio and player actions the caller must perform.
 */
package family.tv.musicvision

data class VideoAudioStep(
    val state: VideoAudioState,
    val pauseRadio: Boolean = false,
    val resumeRadio: Boolean = false,
    val mutePlayer: Boolean = true,
    val playMuted: Boolean = false,
    val replaceVideo: Boolean = false,
    val naturalEnd: Boolean = false,
)
