/*
 * Tracks focus for one list row: each focus change stores whether the row is focused, and gaining
 * focus animates the list so the item at index becomes the first visible one.
 */
package family.tv.musicvision

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RowFocusListener(
    private val listScope: CoroutineScope,
    private val rowFocused: MutableState<Boolean>,
    private val listState: LazyListState,
    private val index: Int,
) : (FocusState) -> Unit {
    override fun invoke(focus: FocusState) {
        rowFocused.value = focus.isFocused
        if (focus.isFocused) {
            // Keep the focused row in view.
            listScope.launch {
                // index must be a valid item position in listState's list.
                listState.animateScrollToItem(index)
            }
        }
    }
}
