/*
 * Who owns the audio: radio, video sound, or no video.
 */
package family.tv.musicvision

enum class VideoListenMode {
    RADIO_ACTIVE_VIDEO_MUTED,
    VIDEO_AUDIO_ACTIVE,
    VIDEO_UNAVAILABLE,
}
