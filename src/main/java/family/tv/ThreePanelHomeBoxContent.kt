/*
 * Returns a composable lambda for a BoxWithConstraintsScope that picks one of three home layouts
 * from flags checked in order: sideBySide takes precedence over phoneStack, and a plain column is
 * used when both are false. The caller supplies the panel composables, which are either weighted
 * inside a Row or wrapped as keyed LazyColumn items. Only the phone stack adds the search panel,
 * which gets the shared query, note, hit and focus state along with the selection callbacks.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Builds the box body for the home three-panel layout (row vs phone stack vs column). */
internal fun threePanelHomeBoxContent(
    sideBySide: Boolean,
    shortTv: Boolean,
    phoneStack: Boolean,
    query: MutableState<String>,
    searchNote: MutableState<String>,
    lastFocus: MutableState<String>,
    channels: List<Channel>,
    stationPool: List<RadioStation>,
    apps: List<HomeApp>,
    onGoogleSearch: (String) -> String,
    onChannel: (Channel) -> Unit,
    onStation: (RadioStation) -> Unit,
    onApp: (HomeApp) -> Unit,
    tvPanel: @Composable (Modifier) -> Unit,
    centerPanel: @Composable (Modifier) -> Unit,
    rightPanel: @Composable (Modifier, Boolean, Boolean) -> Unit,
    search: FocusRequester,
    searchHits: MutableState<List<HomeSearchHit>>,
    restore: FocusRequester,
    resultFocus: FocusRequester,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    if (sideBySide) {
        // The weights sum to 4.0, so after the two gaps the panels take about 26%, 22.5% and 51%
        // of the row width; with shortTv each gap shrinks from 10dp to 6dp.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(if (shortTv) 6.dp else 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tvPanel(Modifier.weight(1.05f).fillMaxHeight())
            centerPanel(Modifier.weight(0.9f).fillMaxHeight())
            rightPanel(Modifier.weight(2.05f).fillMaxHeight(), true, true)
        }
    } else if (phoneStack) {
        LazyColumn(
            Modifier.fillMaxSize().testTag("home-phone-stack"),
            verticalArrangement = Arrangement.spacedBy(HomeRules.phoneSectionGapDp().dp),
        ) {
            // Each key must be unique within its own LazyColumn, and a stable key lets the list
            // keep that item's state across recompositions.
            item(key = "preview") { PreviewPanel(rightPanel) }
            item(key = "apps-panel") { AppsPanel(rightPanel) }
            item(key = "search") {
                SearchPanel(
                    query, searchNote, search, channels, stationPool, apps,
                    onGoogleSearch = onGoogleSearch, searchHits, restore, lastFocus, resultFocus,
                    onChannel = onChannel, onStation = onStation, onApp = onApp,
                )
            }
            item(key = "tv-panel") { TvPanel(tvPanel) }
            item(key = "radio-panel") { RadioPanel(centerPanel) }
        }
    } else {
        // Unlike the phone stack, this column has no preview or search item, and its 10dp gap does
        // not depend on shortTv.
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item(key = "apps-panel") { AppsPanel(rightPanel) }
            item(key = "tv-panel") { TvPanel(tvPanel) }
            item(key = "radio-panel") { RadioPanel(centerPanel) }
        }
    }
}
