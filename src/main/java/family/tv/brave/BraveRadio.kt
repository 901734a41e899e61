/*
 * Radio is paused only in VIDEO_AUDIO mode while it plays, and restored only when it was suspended
 * and the end reason is in restoreReasons.
 */
package family.tv.brave

internal object BraveRadio {
    private val restoreReasons = setOf(
        "brave-not-started", "expired", "left-brave", "interrupted",
        "focus-rejected", "focus-lost", "dpad-unavailable", "dpad-false",
        "unexpected-url", "cancelled", "returned",
    )

    fun opening(mode: BraveOpenMode, radioPlaying: Boolean) =
        BraveRadioPlan(mode == BraveOpenMode.VIDEO_AUDIO && radioPlaying)

    fun shouldRestore(suspended: Boolean, reason: String) =
        suspended && reason in restoreReasons
}
