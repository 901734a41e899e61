/*
 * Results of re-reading a node, which BraveDpad.gate checks before sending the center action.
 */
package family.tv.brave

internal data class BraveFocus(
    val refreshOk: Boolean,
    val inputFocused: Boolean,
    val accessibilityFocused: Boolean,
    val unmutePresent: Boolean,
    val sameVideo: Boolean,
)
