/*
 * Adapts the right slot into a lazy-list item fixed at 420 dp tall across the full width.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ThreePanelHomeRightSized(
    private val right: @Composable (Modifier, Boolean, Boolean) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Unlike ThreePanelHomeRightItem, both flags are true and the height is fixed rather than
        // left to content.
        right(Modifier.fillMaxWidth().height(420.dp), true, true)
    }
}
