/*
 * Adapts the left slot into a full-width lazy-list item that UI tests can locate.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class ThreePanelHomeLiveItem(
    private val left: @Composable (Modifier) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The "home-live" tag is how tests find this item, so renaming it means updating those
        // tests.
        left(Modifier.fillMaxWidth().testTag("home-live"))
    }
}
