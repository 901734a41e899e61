/*
 * Scrolls the list to a fixed index with animation, launching a coroutine because the scroll call
 * suspends.
 */
package family.tv.musicvision

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToItemAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            listState.animateScrollToItem(index)
        }
    }
}
