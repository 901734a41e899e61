/*
 * Adapts the center slot into a full-width lazy-list item that UI tests can locate.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class ThreePanelHomeRadioItem(
    private val center: @Composable (Modifier) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The "home-radio" tag is how tests find this item, so renaming it means updating those
        // tests.
        center(Modifier.fillMaxWidth().testTag("home-radio"))
    }
}
