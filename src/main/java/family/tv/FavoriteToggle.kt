/*
 * Click handler that replaces the favorites state with Rules.toggleFavorite's result for the
 * entry's id, then saves that set in preferences.
 */
package family.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class FavoriteToggle(
    private val entry: TvEntry,
    private val prefs: SharedPreferences,
    private val favoriteIdsDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        favoriteIdsDelegate.value = Rules.toggleFavorite(favoriteIdsDelegate.value, entry.id)
        // Saving after the state update keeps the stored set equal to the one shown.
        prefs.edit().putStringSet("streaming.favorites", favoriteIdsDelegate.value).apply()
    }
}
