/*
 * Hands a composable slot to a lazy-list item as its body, giving it a full-width modifier.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ThreePanelHomeCenterHeightIn(private val center: @Composable (Modifier) -> Unit) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // heightIn caps the slot at 320 dp but sets no minimum, so shorter content keeps its own
        // height.
        center(Modifier.fillMaxWidth().heightIn(max = 320.dp))
    }
}
