/*
 * Adapts the left slot into a lazy-list item filling the row width; the item scope goes unused.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ThreePanelHomeLeftFill(private val left: @Composable (Modifier) -> Unit) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        left(Modifier.fillMaxWidth())
    }
}
