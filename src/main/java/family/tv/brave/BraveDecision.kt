/*
 * Outcomes of one scan step: move focus, audio heard, keep waiting, or cancel with a reason
 * string.
 */
package family.tv.brave

sealed class BraveDecision {
    data object Focus : BraveDecision()
    data object Heard : BraveDecision()
    data object Wait : BraveDecision()
    data class Cancel(val reason: String) : BraveDecision()
}
