/*
 * Composable content lambda that draws the command row with the given buttons and focus callback.
 * It records a trace event around the call when a trace is running.
 */
package family.tv.musicvision

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MusicVisionCommandBarContent(
    private val buttons: List<CommandSpec>,
    private val onFocused: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // When the low two bits of p2 equal 2 and the composer is skipping, the row is not drawn
        // again. Any other value, such as 0 or 3, draws it.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1706501187,
                    p2,
                    -1,
                    "family.tv.musicvision.MusicVisionCommandBar.<anonymous>.<anonymous> (MusicVisionStage.kt:192)",
                )
            }
            CommandRow(buttons, onFocused, p1, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
