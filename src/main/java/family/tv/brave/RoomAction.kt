/*
 * Carries the instructions and resulting phase that RadioOwnership returns for each session event.
 */
package family.tv.brave

data class RoomAction(
    val pauseRadio: Boolean = false, val resumeRadio: Boolean = false,
    val pauseExternal: Boolean = false, val unmuteExternal: Boolean = false,
    val manualRecovery: Boolean = false, val phase: HandoffPhase = HandoffPhase.RADIO_PLAYING,
    val reason: String = "",
)
