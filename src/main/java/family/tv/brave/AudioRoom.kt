/*
 * Immutable snapshot of one audio session that records the radio station, room mode and handoff
 * phase, plus flags for external playback, user stop and closure.
 */
package family.tv.brave

data class AudioRoom(
    val sessionId: Long,
    val stationId: String,
    val wasPlaying: Boolean,
    val mode: RoomMode,
    val externalPackage: String = "com.brave.browser",
    val externalAudible: Boolean = false,
    val userStopped: Boolean = false,
    val closed: Boolean = false,
    val phase: HandoffPhase = HandoffPhase.RADIO_PLAYING,
)
