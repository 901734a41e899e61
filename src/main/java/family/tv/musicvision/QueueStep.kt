/*
 * Result of one queue move: song, video to play, and display flags.
 */
package family.tv.musicvision

data class QueueStep(
    val songKey: String = "",
    val video: QueueTrack? = null,
    val showPhotos: Boolean = false,
    val changedSong: Boolean = false
)
