/*
 * Renders a radio screen that either searches stations worldwide or manages the user's own
 * stations, depending on the mine flag. DiscoverStations owns every typed value and toggle as
 * saveable state. It picks a side-by-side or stacked layout from the available width. It hands
 * values down to the stateless DiscoverForm and DiscoverResults panes, with lambdas that write
 * changes back into that state. Button presses go out through the caller's callbacks, and search
 * text is trimmed into a WorldwideQuery by query. DiscoverResults scrolls its list to follow a
 * focus token, the focused row and the active station id.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen entry point. Data and callbacks come from the caller, while the form's text fields are
 * kept here so both panes read one copy. The mine flag switches both panes between searching and
 * editing the personal list.
 */
@Composable
fun DiscoverStations(
    mine: Boolean,
    results: List<RadioStation>,
    personal: List<PersonalStation>,
    loading: Boolean,
    playback: String,
    notice: String,
    ready: Boolean,
    syncMessage: String,
    tab: String,
    focusToken: Int,
    activeId: String,
    onSearch: (WorldwideQuery) -> Unit,
    onMore: () -> Unit,
    onPreview: (RadioStation) -> Unit,
    onPreviewLink: (String, String) -> Unit,
    onCancel: () -> Unit,
    onRestore: () -> Unit,
    onSave: (String, String, String, String, String, String, Boolean) -> Unit,
    onFavorite: (RadioStation) -> Unit,
    onDelete: (String) -> Unit,
    onEdit: (PersonalStation) -> Unit,
    onBack: () -> Unit,
    onTab: (String) -> Unit,
    onHome: () -> Unit
) {
    // These rememberSaveable fields keep typed search text across recomposition and saved-state
    // restore, so a rotation does not clear the form.
    var name by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf("") }
    var country by rememberSaveable { mutableStateOf("") }
    var state by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf("") }
    var language by rememberSaveable { mutableStateOf("") }
    var link by rememberSaveable { mutableStateOf("") }
    // Name used when saving. When left blank, the save callback falls back to the search name
    // field.
    var draftName by rememberSaveable { mutableStateOf("") }
    var wantFavorite by rememberSaveable { mutableStateOf(false) }
    // Starts empty and is set only through the onPendingDelete lambda handed to each personal row.
    var pendingDelete by rememberSaveable { mutableStateOf("") }
    // Starts empty and is set by personal rows. It is forwarded as the second argument of
    // onPreviewLink only in mine mode.
    var replaceTarget by rememberSaveable { mutableStateOf("") }
    // Only controls whether the extra filter fields are shown. Their values are kept and still
    // sent with every search.
    var moreFilters by rememberSaveable { mutableStateOf(false) }
    // One notice value, built from playback text, the notice, whether the notice is exactly
    // "Saving." and the ready flag, is shared by both panes so they show the same message.
    val visibleNotice = DiscoverStatus.present(
        playback,
        notice,
        notice == "Saving.",
        ready
    )

    // Local helper passed as ::search, so each search field's keyboard action and the Buscar
    // button send the same trimmed query.
    fun search() {
        onSearch(query(name, genre, country, state, city, language))
    }

    // BoxWithConstraints exposes maxWidth and maxHeight, which drive the layout choice and the
    // form's height cap below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width in dp is truncated to an Int before the check, so 719.9dp is tested as 719.
        val tablet = DiscoverLayout.sideBySide(maxWidth.value.toInt())
        Column(
            Modifier.fillMaxSize().padding(12.dp, 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("FAMILY RADIO", color = radioAccent, fontSize = 18.sp, maxLines = 1)
            // The Navigation call receives 3 below 520dp of width and 5 otherwise. For example,
            // 480dp gives 3 and 600dp gives 5.
            Navigation(tab, if (this@BoxWithConstraints.maxWidth < 520.dp) 3 else 5, Modifier.fillMaxWidth(), onTab, onHome)
            if (tablet) {
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Side-by-side mode splits the row 0.4 to 0.6 between form and results.
                    // Passing true makes the form scroll its own upper part. The save lambda sends
                    // draftName, or the untrimmed name when draftName is blank, so an empty draft
                    // with name "Jazz" saves as "Jazz".
                    DiscoverForm(
                        mine, loading, syncMessage, link, draftName,
                        name, genre, country, state, city, language,
                        moreFilters, wantFavorite, ready, visibleNotice, true,
                        Modifier.weight(0.4f).fillMaxHeight(),
                        { name = it }, { genre = it }, { country = it }, { state = it },
                        { city = it }, { language = it }, { link = it }, { draftName = it },
                        { moreFilters = !moreFilters },
                        { wantFavorite = !wantFavorite },
                        ::search,
                        onMore,
                        { onPreviewLink(link, if (mine) replaceTarget else "") },
                        onCancel,
                        onRestore,
                        { onSave(draftName.ifBlank { name }, genre, country, state, city, language, wantFavorite) },
                        onBack
                    )
                    // The results pane takes the remaining 0.6 of the row width and fills its
                    // height.
                    DiscoverResults(
                        mine,
                        results,
                        personal,
                        loading,
                        visibleNotice,
                        focusToken,
                        activeId,
                        wantFavorite,
                        pendingDelete,
                        replaceTarget,
                        draftName,
                        genre,
                        country,
                        state,
                        city,
                        language,
                        Modifier.weight(0.6f).fillMaxHeight(),
                        onPreview,
                        onFavorite,
                        onDelete,
                        onEdit,
                        { pendingDelete = it },
                        { replaceTarget = it },
                        { wantFavorite = !wantFavorite }
                    )
                }
            } else {
                // Stacked mode places the form above the results in one column.
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The form is capped at 46% of the available height and scrolls as a whole.
                    // For example, a 540dp height gives at most 248.4dp. Passing false stops it
                    // from adding an inner scroll as well.
                    DiscoverForm(
                        mine, loading, syncMessage, link, draftName,
                        name, genre, country, state, city, language,
                        moreFilters, wantFavorite, ready, visibleNotice, false,
                        Modifier.fillMaxWidth()
                            .heightIn(max = this@BoxWithConstraints.maxHeight * 0.46f)
                            .verticalScroll(rememberScrollState()),
                        { name = it }, { genre = it }, { country = it }, { state = it },
                        { city = it }, { language = it }, { link = it }, { draftName = it },
                        { moreFilters = !moreFilters },
                        { wantFavorite = !wantFavorite },
                        ::search,
                        onMore,
                        { onPreviewLink(link, if (mine) replaceTarget else "") },
                        onCancel,
                        onRestore,
                        { onSave(draftName.ifBlank { name }, genre, country, state, city, language, wantFavorite) },
                        onBack
                    )
                    // Weight 1 gives the results all the height left under the capped form.
                    DiscoverResults(
                        mine,
                        results,
                        personal,
                        loading,
                        visibleNotice,
                        focusToken,
                        activeId,
                        wantFavorite,
                        pendingDelete,
                        replaceTarget,
                        draftName,
                        genre,
                        country,
                        state,
                        city,
                        language,
                        Modifier.weight(1f).fillMaxWidth(),
                        onPreview,
                        onFavorite,
                        onDelete,
                        onEdit,
                        { pendingDelete = it },
                        { replaceTarget = it },
                        { wantFavorite = !wantFavorite }
                    )
                }
            }
        }
    }
}

/**
 * Stateless form pane: it shows the given values and reports every edit or press through its
 * lambdas. The horizontalArrangement flag chooses whether the upper block gets weight and its own
 * scroll, which keeps the link section pinned at the bottom in side-by-side mode.
 */
@Composable
private fun DiscoverForm(
    mine: Boolean,
    loading: Boolean,
    syncMessage: String,
    link: String,
    draftName: String,
    name: String,
    genre: String,
    country: String,
    state: String,
    city: String,
    language: String,
    moreFilters: Boolean,
    wantFavorite: Boolean,
    ready: Boolean,
    notice: DiscoverNotice,
    horizontalArrangement: Boolean,
    modifier: Modifier,
    onName: (String) -> Unit,
    onGenre: (String) -> Unit,
    onCountry: (String) -> Unit,
    onState: (String) -> Unit,
    onCity: (String) -> Unit,
    onLanguage: (String) -> Unit,
    onLink: (String) -> Unit,
    onDraftName: (String) -> Unit,
    onToggleFilters: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSearch: () -> Unit,
    onMore: () -> Unit,
    onTryLink: () -> Unit,
    onCancel: () -> Unit,
    onRestore: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // With the flag set, this block takes the spare height and scrolls alone. Without it, no
        // weight or scroll is added because the caller's modifier already scrolls the whole form.
        Column(
            Modifier.then(if (horizontalArrangement) Modifier.weight(1f).verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                if (mine) "My Stations" else "Discover stations",
                color = radioText,
                fontSize = 18.sp,
                maxLines = 1
            )
            Text(
                syncMessage,
                color = radioSecondary,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The search fields and buttons exist only outside mine mode. In mine mode the pane
            // shows just the draft name field and the link section.
            if (!mine) {
                StationSearchField(name, onName, onSearch, Modifier.fillMaxWidth(), "Nombre", true)
                StationSearchField(genre, onGenre, onSearch, Modifier.fillMaxWidth(), "Genero", true)
                RadioControl(
                    if (moreFilters) "Menos filtros" else "Mas filtros",
                    Modifier.fillMaxWidth(),
                    secondary = true,
                    onClick = onToggleFilters
                )
                // These four fields are composed only while moreFilters is on, but their values
                // stay in the parent state either way.
                if (moreFilters) {
                    StationSearchField(country, onCountry, onSearch, Modifier.fillMaxWidth(), "Pais", true)
                    StationSearchField(state, onState, onSearch, Modifier.fillMaxWidth(), "Estado", true)
                    StationSearchField(city, onCity, onSearch, Modifier.fillMaxWidth(), "Ciudad", true)
                    StationSearchField(language, onLanguage, onSearch, Modifier.fillMaxWidth(), "Idioma", true)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both search buttons are disabled while loading is true.
                    RadioControl("Buscar", Modifier.weight(1f), enabled = !loading, onClick = onSearch)
                    RadioControl("Mas resultados", Modifier.weight(1f), enabled = !loading, secondary = true, onClick = onMore)
                }
            }
            // The draft name field passes an empty action, so its keyboard action sends nothing.
            StationSearchField(
                draftName,
                onDraftName,
                {},
                Modifier.fillMaxWidth(),
                "Nombre para guardar",
                true
            )
        }
        Column(
            Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(if (mine) "Update link" else "Add station by link", color = radioText, fontSize = 13.sp, maxLines = 1)
            // The link field's keyboard action calls the same onTryLink callback as the Try link
            // button below.
            StationSearchField(link, onLink, onTryLink, Modifier.fillMaxWidth(), "https://", true)
            // The primary notice is drawn in the secondary colour when it equals "Connection
            // error." or starts with one of the listed prefixes. Any other text uses the accent
            // colour.
            Text(
            notice.primary,
            color = if (notice.primary == "Connection error." || notice.primary.startsWith("Hace falta") || notice.primary.startsWith("No se") || notice.primary.startsWith("Need ") || notice.primary.startsWith("Could not")) radioSecondary else radioAccent,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
            if (notice.secondary.isNotBlank()) Text(notice.secondary, color = radioSecondary, fontSize = 12.sp, maxLines = 1)
            // Enabled only when the link has non-blank text and no load is running.
            RadioControl("Try link", Modifier.fillMaxWidth(), enabled = link.isNotBlank() && !loading, onClick = onTryLink)
            // Saving is enabled only while ready is true.
            RadioControl("Add to My Stations", Modifier.fillMaxWidth(), enabled = ready, onClick = onSave)
            RadioControl("Return to previous station", Modifier.fillMaxWidth(), onClick = onRestore)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                RadioControl("Cancel", Modifier.weight(1f), secondary = true, onClick = onCancel)
                // The label reflects the current wantFavorite value, and each press flips it
                // through the parent.
                RadioControl(
                    if (wantFavorite) "Favorita: si" else "Favorita: no",
                    Modifier.weight(1f),
                    secondary = true,
                    onClick = onToggleFavorite
                )
                RadioControl("Volver", Modifier.weight(1f), secondary = true, onClick = onBack)
            }
        }
    }
}

/**
 * Results pane: shows the shared notice over a lazy list of either personal stations or search
 * results. It also moves keyboard focus and scroll position in response to state changes.
 */
@Composable
private fun DiscoverResults(
    mine: Boolean,
    results: List<RadioStation>,
    personal: List<PersonalStation>,
    loading: Boolean,
    notice: DiscoverNotice,
    focusToken: Int,
    activeId: String,
    wantFavorite: Boolean,
    pendingDelete: String,
    replaceTarget: String,
    draftName: String,
    genre: String,
    country: String,
    state: String,
    city: String,
    language: String,
    modifier: Modifier,
    onPreview: (RadioStation) -> Unit,
    onFavorite: (RadioStation) -> Unit,
    onDelete: (String) -> Unit,
    onEdit: (PersonalStation) -> Unit,
    onPendingDelete: (String) -> Unit,
    onReplaceTarget: (String) -> Unit,
    onToggleFavorite: () -> Unit
) {
    val listState = rememberLazyListState()
    // One FocusRequester is handed to every row along with that row's index.
    val firstResult = remember { FocusRequester() }
    // -1 means no row has reported focus yet. It uses plain remember, so the value resets when the
    // pane leaves composition.
    var focusedIndex by remember { mutableIntStateOf(-1) }
    // Restarts each time focusToken changes. A token of 0, mine mode or an empty result list does
    // nothing.
    LaunchedEffect(focusToken) {
        if (!mine && focusToken != 0 && results.isNotEmpty()) {
            // The first result may not be attached yet; retry on the next frames.
            repeat(4) {
                withFrameNanos {}
                // requestFocus can throw while no row holds the requester. runCatching turns that
                // into a failed attempt, and after four failed frames the effect stops without
                // focusing anything.
                if (runCatching { firstResult.requestFocus() }.isSuccess) return@LaunchedEffect
            }
        }
    }
    // When a row reports focus, the list animates so that row's index is scrolled into view at the
    // top.
    LaunchedEffect(focusedIndex) {
        if (focusedIndex >= 0) listState.animateScrollToItem(focusedIndex)
    }
    // Keyed on activeId and both lists, so a new active station or a changed list scrolls to the
    // active row.
    LaunchedEffect(activeId, results, personal) {
        // The empty-message item exists only when the shown list is empty, so list index i always
        // matches station index i here. A missing id gives -1 and no scroll.
        val index = if (mine) personal.indexOfFirst { it.id == activeId } else results.indexOfFirst { it.id == activeId }
        if (index >= 0) listState.animateScrollToItem(index)
    }
    Column(
        modifier.semantics { contentDescription = "Station results" },
        horizontalAlignment = Alignment.Start
    ) {
        Text(notice.primary, color = radioAccent, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (notice.secondary.isNotBlank()) Text(notice.secondary, color = radioSecondary, fontSize = 12.sp, maxLines = 1)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            listState,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (mine) {
                // Adds one placeholder row only when the list being shown is empty. The loading
                // flag is passed through to choose its message.
                if (personal.isEmpty()) item { personalEmptyMessage(loading) }
            } else if (results.isEmpty()) item { resultsEmptyMessage(loading) }
            if (mine) {
                // Rows are keyed by station id, which LazyColumn requires to be unique within the
                // list. Each row's focus lambda records its own index for the scroll effect above.
                itemsIndexed(personal, key = { _, station -> station.id }) { index, station ->
                    PersonalItem(
                        station,
                        index,
                        activeId,
                        onPreview,
                        onFavorite,
                        firstResult,
                        { focusedIndex = index },
                        onEdit,
                        draftName,
                        genre,
                        country,
                        state,
                        city,
                        language,
                        replaceTarget,
                        onReplaceTarget,
                        pendingDelete,
                        onDelete,
                        onPendingDelete
                    )
                }
            } else {
                // Search results use the same id keys and index-based focus reporting as the
                // personal rows.
                itemsIndexed(results, key = { _, station -> station.id }) { index, station ->
                    ResultItem(station, index, activeId, personal, onPreview, onToggleFavorite, firstResult, { focusedIndex = index })
                }
            }
        }
    }
}

/**
 * Trims surrounding whitespace from each field before building the query, so "  rock " becomes
 * "rock". Blank fields become empty strings, and no other checks are made.
 */
private fun query(
    name: String,
    genre: String,
    country: String,
    state: String,
    city: String,
    language: String
): WorldwideQuery =
    WorldwideQuery(
        name.trim(),
        genre.trim(),
        country.trim(),
        state.trim(),
        city.trim(),
        language.trim()
    )
