package family.tv

// State of the smart DJ mix.
data class MixState(
    val enabled: Boolean = false,
    val songsPerStation: Int = 4,
    val stations: List<DjStation> = emptyList(),
    val audibleId: String = "",
    val openFingerprint: String = "",
    val openStartedHere: Boolean = false,
    val completed: Int = 0,
    val phase: SmartDjMix.Phase = SmartDjMix.Phase.OFF,
    val candidateId: String = "",
    val candidateAtMs: Long = 0L,
    val probeId: String = "",
    val probeBaseline: String = "",
    val probeSinceMs: Long = 0L,
    val probeMisses: List<String> = emptyList(),
    val pendingId: String = "",
    val pendingFingerprint: String = "",
    val pendingAtElapsed: Long = 0L,
    val notice: String = "",
)
