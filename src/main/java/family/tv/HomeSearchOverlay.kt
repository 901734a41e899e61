/*
 * Draws a dimmed full-screen layer with a search panel centred at the top, holding the input row
 * above the results. The caller owns all the state holders and focus requesters, and this class
 * only passes them on. HomeSearchRow and SearchOutcome get the same query, note and hit holders,
 * so hits that the row writes show up in the outcome list below. Tapping the dim layer closes the
 * search and moves focus back to the search button.
 */
package family.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// ===== Full-screen search overlay over the Home screen; a tap anywhere on it closes the search =====
internal class HomeSearchOverlay(
    private val keyboard: SoftwareKeyboardController?,
    private val searchOpen: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val searchNote: MutableState<String>,
    private val searchHits: MutableState<List<HomeSearchHit>>,
    private val searchButton: FocusRequester,
    private val search: FocusRequester,
    private val channels: List<Channel>,
    private val stationPool: List<RadioStation>,
    private val apps: List<HomeApp>,
    private val onGoogleSearch: (String) -> String,
    private val restore: FocusRequester,
    private val lastFocus: MutableState<String>,
    private val resultFocus: FocusRequester,
    private val onChannel: (Channel) -> Unit,
    private val onStation: (RadioStation) -> Unit,
    private val onApp: (HomeApp) -> Unit
) {
    @Composable
    fun Content() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xCC05080E))
                .pointerInput(Unit) {
                    detectTapGestures {
                        closeSearch(keyboard, searchOpen, query, searchHits, searchNote)
                        // requestFocus throws if the button's requester is not attached to any
                        // node, so runCatching stops a tap from crashing the overlay.
                        runCatching { searchButton.requestFocus() }
                    }
                }
                .testTag("home-search-overlay"),
            contentAlignment = Alignment.TopStart
        ) {
            // The first padding sits outside the background and offsets the panel 12dp from the
            // top edge. The second sits inside it and insets the content. On a 1920px-wide screen,
            // fillMaxWidth(0.72f) gives a panel about 1382px wide.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 12.dp)
                    .fillMaxWidth(0.72f)
                    .background(HomeSurface, RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // restore is passed as contentFocus, together with the lastFocus key, so the row
                // can send focus back to where it was on Home.
                HomeSearchRow(
                    query = query,
                    searchNote = searchNote,
                    searchFocus = search,
                    channels = channels,
                    stations = stationPool,
                    apps = apps,
                    onGoogleSearch = onGoogleSearch,
                    hits = searchHits,
                    contentFocus = restore,
                    lastFocusKey = lastFocus,
                    modifier = Modifier.fillMaxWidth(),
                    compact = false
                )
                // Gets the same holders as the row above plus the open callbacks, so picking a hit
                // runs onChannel, onStation or onApp.
                SearchOutcome(
                    searchNote = searchNote,
                    hits = searchHits,
                    stations = stationPool,
                    resultsFocus = resultFocus,
                    channels = channels,
                    contentFocus = restore,
                    lastFocusKey = lastFocus,
                    openChannel = onChannel,
                    tuneRadio = onStation,
                    apps = apps,
                    openApp = onApp
                )
            }
        }
    }
}
