/*
 * Renders one entry of a lazy list of search hits by choosing which focus requester the card gets,
 * building remembered action objects for scrolling, status updates and opening the hit, and
 * passing them to TvHitCard. The caller's MutableState holders are shared with OpenHitAction, so
 * opening a hit can write back openedId, text, mode, limit, results and status.
 */
package family.tv.musicvision

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Renders one search result card with its focus target and actions. */
class TvVideoSearchItemContent(
    private val items: List<TvHit>, private val openedFocus: FocusRequester,
    private val firstResult: FocusRequester, private val coroutineScope: CoroutineScope,
    private val listState: LazyListState, private val prefs: SharedPreferences,
    private val context: Context, private val radioPlaying: () -> Boolean,
    private val stationId: () -> String, private val onPauseRadio: () -> Unit,
    private val onResumeRadio: () -> Unit, private val openedId: MutableState<String>,
    private val status: MutableState<String>, private val text: MutableState<String>,
    private val mode: MutableState<String>, private val limit: MutableIntState,
    private val results: MutableState<List<TvHit>>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope, index: Int,
    ) {
        // The index must lie inside items, or the list lookup throws.
        val result = items[index]
        // The previously opened result regains focus; otherwise the first result takes it.
        val focus = when {
            openedId.value == result.videoId -> openedFocus
            // The first row only takes initial focus while nothing is opened, and a
            // whitespace-only openedId counts as nothing opened.
            index == 0 && openedId.value.isBlank() -> firstResult
            else -> null
        }
        // Keyed on index, so a row reused for another position gets a scroll action aimed at its
        // new index.
        val scrollAction = remember(coroutineScope, listState, index) {
            ScrollToItemAction(coroutineScope, listState, index)
        }
        // With no keys, the status holder captured on the first composition stays in this action
        // for as long as the item remains composed.
        val statusAction = remember { StatusUpdateAction(status) }
        // The mutable state holders are not keys, so the action keeps the holders captured when it
        // was built until the result or a callback changes.
        val playAction = remember(
            result, prefs, context, radioPlaying, stationId, onPauseRadio, onResumeRadio,
        ) {
            OpenHitAction(
                result, prefs, context, radioPlaying, stationId, onPauseRadio,
                onResumeRadio, openedId, text, mode, limit, results, status,
            )
        }
        TvHitCard(
            result, focus, scrollAction,
            statusAction,
            playAction,
        )
    }
}
