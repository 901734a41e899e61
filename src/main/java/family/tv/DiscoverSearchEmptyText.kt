/*
 * Renders the search-results placeholder as a lazy-list item, worded by the loading flag.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class DiscoverSearchEmptyText(
    private val loading: Boolean,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope) {
        // Same colour and size as the saved-stations placeholder; only the idle wording differs.
        Text(
            text = if (loading) "Checking." else "Search results appear here.",
            color = radioSecondary,
            fontSize = 14.sp,
        )
    }
}
