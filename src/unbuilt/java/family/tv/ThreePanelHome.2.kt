package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Muted text color used for secondary lines such as the search note.
internal val HomeMuted = Color(0xFFADC3E2)

private fun readQuery(state: MutableState<String>): String = state.value

private fun readSearchHits(state: MutableState<List<HomeSearchHit>>): List<HomeSearchHit> = state.value

private fun readSearchNote(state: MutableState<String>): String = state.value

// Searches channels, stations and apps for the current query and stores the hits
// together with a summary note. A blank query clears the hits and asks for input;
// no matches falls back to the note produced by onGoogleSearch.
private fun ThreePanelHome_commitSearch(
    channels: List<Channel>,
    stations: List<RadioStation>,
    apps: List<HomeApp>,
    onGoogleSearch: (String) -> String,
    query: MutableState<String>,
    hits: MutableState<List<HomeSearchHit>>,
    searchNote: MutableState<String>,
) {
    val q = readQuery(query)
    // Whitespace-only queries count as blank. Earlier hits are cleared so stale results are not
    // left under the prompt.
    if (q.isBlank()) {
        hits.value = emptyList()
        searchNote.value = "Enter a search."
        return
    }
    val found = HomeSearch.find(q, channels, stations, apps)
    hits.value = found.hits
    searchNote.value =
        when {
            // The zero-hit case is checked first, so the note comes from onGoogleSearch with the
            // raw query rather than a count.
            found.total == 0 -> onGoogleSearch(q)
            found.total == 1 -> "1 match in Family TV"
            // HomeSearch.find may return fewer hits than its total. For example, 10 hits out of 25
            // gives "10 of 25 matches in Family TV".
            found.hits.size < found.total -> "${found.hits.size} of ${found.total} matches in Family TV"
            else -> "${found.total} matches in Family TV"
        }
}

// Opens the channel, station or app a search hit points to, if it is still in its list.
private fun ThreePanelHome_openHit(
    channels: List<Channel>,
    openChannel: (Channel) -> Unit,
    stations: List<RadioStation>,
    tuneRadio: (RadioStation) -> Unit,
    apps: List<HomeApp>,
    openApp: (HomeApp) -> Unit,
    hit: HomeSearchHit,
) {
    when (hit.kind) {
        // Hits hold only a kind and an id, so the item is looked up again here. If no item in the
        // current list has that id, nothing is opened.
        HomeSearchKind.CHANNEL -> channels.firstOrNull { it.id == hit.id }?.let(openChannel)
        HomeSearchKind.STATION -> stations.firstOrNull { it.id == hit.id }?.let(tuneRadio)
        HomeSearchKind.APP -> apps.firstOrNull { it.id == hit.id }?.let(openApp)
    }
}

// The search row: the query field and a fixed-width Search button. Both the field's
// submit action and the button run the search.
@Composable
internal fun ThreePanelHome_HomeSearchRow(
    query: MutableState<String>,
    searchNote: MutableState<String>,
    searchFocus: FocusRequester,
    channels: List<Channel>,
    stations: List<RadioStation>,
    apps: List<HomeApp>,
    onGoogleSearch: (String) -> String,
    hits: MutableState<List<HomeSearchHit>>,
    contentFocus: FocusRequester,
    lastFocusKey: MutableState<String>,
    modifier: Modifier,
    compact: Boolean,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field always shows the value held in query, so clearing query elsewhere also empties
        // the field.
        SearchField(
            readQuery(query),
            // Typing clears the previous hits and the note.
            { query.value = it; hits.value = emptyList(); searchNote.value = "" },
            Modifier
                .weight(1f)
                .focusRequester(searchFocus)
                .then(ThreePanelHome_focus(contentFocus, lastFocusKey, "search")),
            compact,
            { ThreePanelHome_commitSearch(channels, stations, apps, onGoogleSearch, query, hits, searchNote) },
        )
        // The field takes the remaining width; the Search button keeps a fixed width.
        HomeButton(
            text = "Search",
            modifier =
                Modifier
                    .width(if (compact) 84.dp else 104.dp)
                    .testTag("home-search-go")
                    .then(ThreePanelHome_focus(contentFocus, lastFocusKey, "search-go")),
            onClick = { ThreePanelHome_commitSearch(channels, stations, apps, onGoogleSearch, query, hits, searchNote) },
        )
    }
}

// Shows the search note and one button per hit. The first hit carries the results
// focus requester; station hits show their station details and logo, other hits
// show their own detail line.
@Composable
internal fun ThreePanelHome_SearchOutcome(
    searchNote: MutableState<String>,
    hits: MutableState<List<HomeSearchHit>>,
    stations: List<RadioStation>,
    resultsFocus: FocusRequester,
    channels: List<Channel>,
    openChannel: (Channel) -> Unit,
    tuneRadio: (RadioStation) -> Unit,
    apps: List<HomeApp>,
    openApp: (HomeApp) -> Unit,
    contentFocus: FocusRequester,
    lastFocusKey: MutableState<String>,
) {
    // The empty string that typing and closing write into the note hides this line entirely.
    if (searchNote.value.isNotBlank()) {
        Text(
            text = searchNote.value,
            modifier = Modifier.testTag("home-search-note"),
            color = HomeMuted,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
    hits.value.forEachIndexed { index, hit ->
        val station = if (hit.kind == HomeSearchKind.STATION) stations.firstOrNull { it.id == hit.id } else null
        val detail =
            if (station != null) {
                StationPresentation.cardMeta(station.country, station.state, station.tags, "Station", false, false, "")
            } else {
                hit.detail
            }
        HomeButton(
            text = hit.title,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("home-search-hit")
                    .then(if (index == 0) Modifier.focusRequester(resultsFocus) else Modifier)
                    // A distinct key per hit so focus can return to the right row.
                    .then(ThreePanelHome_focus(contentFocus, lastFocusKey, "search-hit:${hit.kind}:${hit.id}")),
            detail = detail,
            leadingLogo =
                station?.let { s ->
                    { StationLogoMark(s.id, s.logo, s.name, Modifier.size(28.dp), s.country, s.url) }
                },
            onClick = { ThreePanelHome_openHit(channels, openChannel, stations, tuneRadio, apps, openApp, hit) },
        )
    }
}

internal fun readLastFocusKey(state: MutableState<String>): String = state.value

private fun readSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Hides the keyboard, closes the search and clears the query, the hits and the note.
internal fun ThreePanelHome_closeSearch(
    keyboard: SoftwareKeyboardController?,
    searchLayerOn: MutableState<Boolean>,
    query: MutableState<String>,
    hits: MutableState<List<HomeSearchHit>>,
    searchNote: MutableState<String>,
) {
    // With no keyboard controller, the hide step is skipped, but the search state below is still
    // reset.
    keyboard?.hide()
    writeSearchOpen(searchLayerOn, false)
    query.value = ""
    hits.value = emptyList()
    searchNote.value = ""
}

internal fun readStringState(state: MutableState<String>): String = state.value

/**
 * Every element that uses this must pass its own key. Elements sharing a key would all carry the
 * requester at once. Gaining focus overwrites the stored key, so the last focused element wins.
 */
internal fun ThreePanelHome_focus(requester: FocusRequester, lastFocusKey: MutableState<String>, key: String): Modifier =
    Modifier
        // Only the element whose key was focused last carries the requester,
        // so requesting focus returns to that element.
        .then(if (readLastFocusKey(lastFocusKey) == key) Modifier.focusRequester(requester) else Modifier)
        .onFocusChanged { if (it.isFocused) lastFocusKey.value = key }

internal fun readIntState(state: MutableIntState): Int = state.intValue
