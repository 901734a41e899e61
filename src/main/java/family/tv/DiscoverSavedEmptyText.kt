/*
 * Renders a lazy-list placeholder item whose wording switches on the loading flag.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class DiscoverSavedEmptyText(
    private val loading: Boolean,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope) {
        // Drawn in the secondary colour at 14 sp, matching the search-results placeholder.
        Text(
            text = if (loading) "Checking." else "No saved stations yet.",
            color = radioSecondary,
            fontSize = 14.sp,
        )
    }
}
