/*
 * Draws the list row at a given index as a CloudSideCard. It passes the item, the server and the
 * token, the saved entry found under the item's id, and whether that id equals playingId.
 */
package family.tv.jellyfin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import family.tv.musicvision.ContinueItem

class CloudSideListItem(
    private val items: List<JellyfinMedia>,
    private val server: String,
    private val token: String,
    private val saved: Map<String, ContinueItem>,
    private val playingId: String,
    private val onItem: (JellyfinMedia) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler is remembered against onItem and item, so recomposition reuses one
        // instance while both stay unchanged.
        CloudSideCard(
            item,
            server,
            token,
            saved[item.id],
            item.id == playingId,
            remember(onItem, item) { CloudSideListItemClick(onItem, item) },
        )
    }
}
