package family.tv.brave

/**
 * What can be known about a third-party app's audio — and the pause action
 * that goes with it. [pause] is `null` when no pause is available.
 */
data class ExternalLook(
    val audio: ExternalAudio,
    val pause: (() -> Unit)? = null
)
