/*
 * Holds the target, previous ID, proof flag and status of a probe.
 */
package family.tv

data class ProbeSession(
    val targetId: String = "",
    val previousId: String = "",
    val proven: Boolean = false,
    val status: String = "Ready to try."
)
