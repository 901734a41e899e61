/*
 * Row content that shows a filled star when the entry's id is in the favorites state and an
 * outline star otherwise, redrawing when that state changes.
 */
package family.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FavoriteIcon(
    private val entry: TvEntry,
    private val favoriteIdsDelegate: MutableState<Set<String>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text(text = if (entry.id in favoriteIdsDelegate.value) "★" else "☆")
    }
}
