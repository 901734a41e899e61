/*
 * Renders a single full-width primary control whose label and enabled state follow the `loading`
 * flag.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Trailing list item that requests the next page of stations. */
internal class PlayerStationLoadMoreItem(
    private val loading: Boolean,
    private val onLoadMore: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // While `loading` is true the control is disabled, so further clicks cannot call
        // onLoadMore until the caller clears the flag.
        RadioControl(
            label = if (loading) "Loading…" else "Load more stations",
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            primary = true,
            onClick = onLoadMore,
        )
    }
}
