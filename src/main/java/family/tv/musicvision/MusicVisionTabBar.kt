/*
 * Lays out the app's page bar as one row: an optional label, then buttons that either tune to a
 * tuner tab through onTune or call the page hook they were given. The three tuner buttons differ
 * only in the tab name passed to MusicVisionNavigation.tunerTab.
 */
package family.tv.musicvision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.R

/** The app's page bar: the current page's label, then one button a page. */
@Composable
fun MusicVisionTabBar(
    onTune: (String) -> Unit,
    onLive: () -> Unit,
    onLibrary: () -> Unit,
    onMusicVision: () -> Unit,
    onSearch: () -> Unit,
    onHome: () -> Unit,
    onSettings: () -> Unit,
    label: String = "",
) {
    Row(
        Modifier.fillMaxWidth().testTag("musicvision-tabs"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank label leaves no text and no padding, so the buttons start at the row's edge.
        if (label.isNotBlank()) Text(label, Modifier.padding(end = 8.dp), color = Color.White, fontSize = 14.sp)
        // Family Radio tunes to the DIAL tab; Favorites and Explore pass their own tab names to
        // the same call.
        TouchButton(stringResource(R.string.nav_family_radio)) { onTune(MusicVisionNavigation.tunerTab(MusicVisionNavigation.DIAL)) }
        TouchButton(stringResource(R.string.nav_favorites)) { onTune(MusicVisionNavigation.tunerTab("FAVORITOS")) }
        TouchButton(stringResource(R.string.nav_explore)) { onTune(MusicVisionNavigation.tunerTab("EXPLORAR")) }
        TouchButton(stringResource(R.string.nav_live_tv), onClick = onLive)
        TouchButton(stringResource(R.string.nav_my_library), onClick = onLibrary)
        TouchButton(stringResource(R.string.nav_musicvision), onClick = onMusicVision)
        TouchButton(stringResource(R.string.nav_search_videos), onClick = onSearch)
        TouchButton("Home", onClick = onHome)
        TouchButton(stringResource(R.string.mv_settings), onClick = onSettings)
    }
}
