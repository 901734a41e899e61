/*
 * Click handler that calls reorder for this entry with a step of -1, passing the entries,
 * preferences and the shared order and favorites state.
 */
package family.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class MoveUpAction(
    private val entries: List<TvEntry>,
    private val entry: TvEntry,
    private val prefs: SharedPreferences,
    private val orderDelegate: MutableState<List<String>>,
    private val favoriteIdsDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        reorder(entries, entry, prefs, orderDelegate, favoriteIdsDelegate, -1)
    }
}
