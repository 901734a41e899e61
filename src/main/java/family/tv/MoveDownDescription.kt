/*
 * Sets the accessibility content description to "Move", the entry's name, then "down", for screen
 * readers to announce.
 */
package family.tv

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class MoveDownDescription(
    private val entry: TvEntry,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        semantics: SemanticsPropertyReceiver,
    ) {
        semantics.contentDescription = "Move ${entry.name} down"
    }
}
