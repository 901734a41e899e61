/*
 * Sets the accessibility content description to "Favorite" followed by the entry's name, for
 * screen readers to announce.
 */
package family.tv

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class FavoriteDescription(
    private val entry: TvEntry,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        semantics: SemanticsPropertyReceiver,
    ) {
        semantics.contentDescription = "Favorite ${entry.name}"
    }
}
