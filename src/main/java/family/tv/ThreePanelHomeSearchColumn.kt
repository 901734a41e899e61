/*
 * Builds one lazy-list item holding the home search row stacked above its search outcome. Both
 * children receive the same query-independent state holders (searchNote, searchHits, lastFocus)
 * and the restore FocusRequester, so any change either makes to them is seen by the other on
 * recomposition.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class ThreePanelHomeSearchColumn(
    private val query: MutableState<String>,
    private val searchNote: MutableState<String>,
    private val search: FocusRequester,
    private val channels: List<Channel>,
    private val stationPool: List<RadioStation>,
    private val apps: List<HomeApp>,
    private val onGoogleSearch: (String) -> String,
    private val searchHits: MutableState<List<HomeSearchHit>>,
    private val restore: FocusRequester,
    private val lastFocus: MutableState<String>,
    private val resultFocus: FocusRequester,
    private val onChannel: (Channel) -> Unit,
    private val onStation: (RadioStation) -> Unit,
    private val onApp: (HomeApp) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Top arrangement with Start alignment stacks the children from the top-left with no
        // spacing between them.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The row gets a full-width modifier and a trailing true flag; only it receives query,
            // search and onGoogleSearch.
            HomeSearchRow(
                query,
                searchNote,
                search,
                channels,
                stationPool,
                apps,
                onGoogleSearch,
                searchHits,
                restore,
                lastFocus,
                Modifier.fillMaxWidth(),
                true,
            )
            // Placed after the row, so it sits directly beneath; only it gets resultFocus and the
            // channel, station and app pick callbacks.
            SearchOutcome(
                searchNote,
                searchHits,
                stationPool,
                resultFocus,
                channels,
                onChannel,
                onStation,
                apps,
                onApp,
                restore,
                lastFocus,
            )
        }
    }
}
