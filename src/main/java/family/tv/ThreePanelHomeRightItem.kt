/*
 * Adapts the three-argument right slot into a lazy-list item with a full-width modifier.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ThreePanelHomeRightItem(
    private val right: @Composable (Modifier, Boolean, Boolean) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // No height is set, so the slot sizes itself; the flags go in as false then true.
        right(Modifier.fillMaxWidth(), false, true)
    }
}
