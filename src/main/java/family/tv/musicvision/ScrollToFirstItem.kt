/*
 * Animates the list toward the item at index 1, the second entry.
 */
package family.tv.musicvision

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToFirstItem(listState: LazyListState) {
    listState.animateScrollToItem(1)
}
