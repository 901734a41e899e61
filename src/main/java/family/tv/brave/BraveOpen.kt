/*
 * Options for one open: mode, radio state and station id, plus pause and resume callbacks that
 * default to no-ops.
 */
package family.tv.brave

internal data class BraveOpen(
    val mode: BraveOpenMode = BraveOpenMode.VISUAL,
    val radioPlaying: Boolean = false,
    val stationId: String = "",
    val pause: () -> Unit = {},
    val resume: () -> Unit = {},
)
