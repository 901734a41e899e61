package family.tv.musicvision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.Store
import family.tv.jellyfin.JellyfinSession
import family.tv.jellyfin.JellyfinSettings

/**
 * A titled horizontal row of "continue watching" items loaded from the
 * stored preferences. Renders nothing when there are no items; a change of
 * [refreshKey] reloads the items and the Jellyfin server and session values.
 * Each item is handed to [onItemClick].
 */
@Composable
fun ContinueWatchingBand(
    refreshKey: Int = 0,
    onItemClick: (ContinueItem) -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on refreshKey, so the list is read from preferences once and again only when the key
    // changes, not on every recomposition.
    val items = remember(refreshKey) { ContinueWatching.load(Store(context).prefs) }
    // With no items nothing is composed, and the server and session values below are never read.
    if (items.isEmpty()) return
    // Unkeyed: the preferences object is created once and kept across refreshes.
    val prefs = remember { Store(context).prefs }
    val jellyfinUrl = remember(refreshKey) { JellyfinSettings.read(prefs) }
    val jellyfinToken = remember(refreshKey) { JellyfinSession.read(context) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("musicvision-continue"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("CONTINUAR VIENDO", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
        LazyRow(
            modifier = Modifier.height(112.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Ids must be unique within the list; LazyRow rejects duplicate keys.
            items(
                items,
                key = { it.id },
            ) { item ->
                ContinueWatchingItem(item, jellyfinUrl, jellyfinToken, onItemClick)
            }
        }
    }
}
