package family.tv.brave

// RoomMode distinguishes the two ways a station reaches Room.
// VISUAL: Room shows video muted while Radio keeps playing.
// VIDEO_AUDIO: Room plays audio and Radio is handed off.
enum class RoomMode {
    VISUAL,
    /**
     * Only this mode pauses radio and unmutes external audio on open.
     */
    VIDEO_AUDIO,
}
