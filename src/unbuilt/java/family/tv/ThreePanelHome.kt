package family.tv

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val HomeNavy = Color(0xFF05080E)

private val HomeSurface = Color(0xFF080D16)

private val HomeCyan = Color(0xFF32DDF0)

private val HomePurple = Color(0xFFAA86FF)

private val HomeMuted = Color(0xFFADC3E2)

/**
 * Home screen with TV, radio and apps panes over one shared search query. Layout depends on
 * whether the device reports television UI mode and on the measured window size. On phones the
 * panes stack under an inline search field; elsewhere search opens in a dialog.
 */
@Composable
fun ThreePanelHome(channels: List<Channel>, programs: List<Program>, now: Instant, selectedId: String?, favorites: Set<String>, number: (Channel) -> Int, channelDetail: (Channel) -> String, onChannel: (Channel) -> Unit, onFavorite: (Channel) -> Unit, stations: List<RadioStation>, currentStation: RadioStation?, radioPlaying: Boolean, radioStatus: String, radioFavorites: Set<String>, onStation: (RadioStation) -> Unit, onRadioFavorite: (RadioStation) -> Unit, onRadioToggle: () -> Unit, onRadioStop: () -> Unit, apps: List<HomeApp>, resumes: List<HomeResume>, onApp: (HomeApp) -> Unit, onResume: (HomeResume) -> Unit, onSettings: () -> Unit, onTv: () -> Unit, onRadio: () -> Unit, onShortcut: (String) -> Unit, preview: (@Composable () -> Unit)? = null, externalSelection: String? = null, onSources: () -> Unit = {}, onAnotherSource: () -> Unit = {}, vpnConnected: Boolean = false, onVpn: () -> Unit = {}, recentChannels: List<Channel> = emptyList(), onRecentChannel: (Channel) -> Unit = {}, onFamilyMix: () -> Unit = {}, onMusicVision: () -> Unit = {}, stationPool: List<RadioStation> = emptyList(), onGoogleSearch: (String) -> String = { "No match in Family TV. Google TV did not accept an external search." }, epgBindings: Map<String, String> = emptyMap()) {
    var query by rememberSaveable { mutableStateOf("") }
    var searchResults by remember { mutableStateOf(emptyList<HomeSearchHit>()) }
    var searchNote by rememberSaveable { mutableStateOf("") }
    val searchResultFocus = remember { FocusRequester() }

    // Search uses stationPool when it has entries and falls back to stations. The radio pane below
    // always lists stations.
    val searchableStations = if (stationPool.isNotEmpty()) stationPool else stations

    LaunchedEffect(searchResults) {
        if (searchResults.isNotEmpty()) {
            // The first result's requester may not be attached yet, and requestFocus then throws;
            // runCatching turns that into a no-op.
            runCatching { searchResultFocus.requestFocus() }
        }
    }

    // Saveable, so the same key is targeted again after the activity is recreated.
    var lastFocus by rememberSaveable { mutableStateOf("tv-full") }
    val returnFocus = remember { FocusRequester() }
    val searchInputFocus = remember { FocusRequester() }
    val searchTriggerFocus = remember { FocusRequester() }
    val tvLaunchFocus = remember { FocusRequester() }
    var searchExpanded by rememberSaveable { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current

    val tvListState = rememberLazyListState()
    val radioListState = rememberLazyListState()

    val accessLaunchFocus = remember { FocusRequester() }
    val radioListStation = remember { FocusRequester() }

    var pendingRadioSelection by remember { mutableStateOf<String?>(null) }
    val appsListState = rememberLazyListState()
    val continueListState = rememberLazyListState()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Used only as an effect key; the value itself carries no meaning.
    var resumeFocusRequest by remember { mutableIntStateOf(0) }

    // Each resume bumps the counter so focus can be handed back after returning to the app.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeFocusRequest++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Waits two frames so the search field is attached before it takes focus.
    LaunchedEffect(searchExpanded) {
        // Collapsing the search must not pull focus, so only expansion continues.
        if (!searchExpanded) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        runCatching { searchInputFocus.requestFocus() }
    }

    // Clears every piece of search state, so panes return to their full lists. Callers move focus
    // themselves afterwards.
    fun closeSearch() {
        keyboard?.hide()
        searchExpanded = false
        query = ""
        searchResults = emptyList()
        searchNote = ""
    }

    // Remembers the last focused control and lets returnFocus point back at it.
    fun focus(key: String): Modifier =
        Modifier
            .onFocusChanged { if (it.isFocused) lastFocus = key }
            .then(if (lastFocus == key) Modifier.focusRequester(returnFocus) else Modifier)

    // The query is shared with search, so typing in either search field filters the panes live. A
    // blank query keeps every channel, and closeSearch restores the full lists.
    val channelResults = remember(channels, query) {
        channels.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true)
        }
    }

    // The radio pane also matches tags, while both search submits match station names only.
    val radioResults = remember(stations, query) {
        stations.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true) || it.tags.contains(query, ignoreCase = true)
        }
    }

    val homeConfiguration = LocalConfiguration.current
    val isAndroidTv = (homeConfiguration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Based on the configuration's screen width, not the measured window below. A 600dp-wide phone
    // gives true; a television never does.
    val compactPortraitHome = homeConfiguration.screenWidthDp < 840 && !isAndroidTv

    val appResults = remember(apps, query) {
        apps.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true)
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(HomeNavy)) {
        // Window size in dp, truncated to whole numbers for HomeRules.
        val windowWidth = maxWidth.value.toInt()
        val windowHeight = maxHeight.value.toInt()
        val isPhoneCompact = HomeRules.phoneHomeStack(isAndroidTv, windowWidth, windowHeight)

        // Only one of the two Back handlers can be enabled, since they split on isPhoneCompact.
        // This one also restores focus to the Search button.
        BackHandler(enabled = searchExpanded && !isPhoneCompact) {
            closeSearch()
            runCatching { searchTriggerFocus.requestFocus() }
        }

        // On phones Back first clears results and the note, then the query itself.
        BackHandler(enabled = isPhoneCompact && (query.isNotEmpty() || searchResults.isNotEmpty() || searchNote.isNotEmpty())) {
            // Focus stays on the input in both branches, so repeated Back presses walk the field
            // empty.
            if (searchResults.isEmpty() && searchNote.isEmpty()) {
                query = ""
                runCatching { searchInputFocus.requestFocus() }
            } else {
                searchResults = emptyList()
                searchNote = ""
                runCatching { searchInputFocus.requestFocus() }
            }
        }

        val multiColumn = HomeRules.usesSideBySidePanes(isAndroidTv, windowWidth, windowHeight)
        // Under 420dp tall, television layouts shrink header buttons, gaps and padding.
        val shortTvHeight = isAndroidTv && maxHeight < 420.dp

        val medium = maxWidth < 700.dp
        // Runs on first composition, after each resume bump and when the layout switches. Phone
        // layouts never restore focus here.
        LaunchedEffect(resumeFocusRequest, isPhoneCompact) {
            if (!isPhoneCompact) {
                runCatching { returnFocus.requestFocus() }
            }
        }

        // Phone insets pad only the top (status bar or cutout) and the bottom (navigation bar);
        // the sides get a fixed 8dp. Television padding ignores insets.
        val rootPadding = when {
            isPhoneCompact -> Modifier
                .windowInsetsPadding(
                    WindowInsets.statusBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Top)
                        .union(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                )
                .padding(horizontal = 8.dp)
            isAndroidTv -> Modifier.padding(horizontal = 12.dp, vertical = if (maxHeight < 420.dp) 4.dp else 12.dp)
            else -> Modifier.safeDrawingPadding().padding(12.dp)
        }

        Column(modifier = Modifier.fillMaxSize().then(rootPadding), verticalArrangement = Arrangement.spacedBy(if (isPhoneCompact) HomeRules.phoneSectionGapDp().dp else if (maxHeight < 420.dp) 4.dp else 10.dp)) {
            if (isPhoneCompact) {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .testTag("home-header"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("FAMILY", color = Color.White, fontSize = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Antenna above the TV badge.
                            Canvas(Modifier.width(28.dp).height(8.dp)) {
                                // Two strokes from bottom centre out to 35% of the width each
                                // side. At 28dp wide: centre 14dp, tips at 4.2dp and 23.8dp.
                                val c = size.width / 2
                                drawLine(HomeCyan, Offset(c, size.height), Offset(c - size.width * 0.35f, 0f), 2.dp.toPx())
                                drawLine(HomeCyan, Offset(c, size.height), Offset(c + size.width * 0.35f, 0f), 2.dp.toPx())
                            }
                            Box(Modifier.border(2.dp, HomeCyan, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp), contentAlignment = Alignment.Center) {
                                Text("TV", color = HomeCyan, fontSize = 15.sp, maxLines = 1)
                            }
                        }
                    }
                    HomeButton(if (vpnConnected) "VPN ON" else "VPN OFF", Modifier.width(76.dp).then(focus("vpn")), onVpn)
                    HomeButton(stringResource(R.string.home_settings), Modifier.width(84.dp).then(focus("settings")), onSettings)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("FAMILY", color = Color.White, fontSize = if (medium) 20.sp else 25.sp)
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        // Antenna above the TV badge.
                        Canvas(Modifier.width(32.dp).height(12.dp)) {
                            val c = size.width / 2
                            drawLine(HomeCyan, Offset(c, size.height), Offset(c - size.width * 0.35f, 0f), 2.dp.toPx())
                            drawLine(HomeCyan, Offset(c, size.height), Offset(c + size.width * 0.35f, 0f), 2.dp.toPx())
                        }
                        Box(Modifier.border(2.dp, HomeCyan, RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
                            Text("TV", color = HomeCyan, fontSize = if (medium) 16.sp else 19.sp)
                        }
                    }
                    HomeButton(
                        if (vpnConnected) "VPN ON" else "VPN OFF",
                        Modifier.width(if (medium) 100.dp else 112.dp).then(focus("vpn")).focusProperties { down = tvLaunchFocus },
                        onVpn
                    )
                    Spacer(Modifier.weight(1f))
                    HomeButton(
                        "Search",
                        Modifier.width(if (shortTvHeight) 88.dp else 104.dp).testTag("home-search-open").focusRequester(searchTriggerFocus).then(focus("search-open")),
                        { searchExpanded = true }
                    )
                    HomeButton(stringResource(R.string.home_settings), Modifier.width(if (shortTvHeight) 88.dp else 112.dp).then(focus("settings")), onSettings)
                    // Recomposes only when the caller passes a new now, and uses the device time
                    // zone.
                    Text(DateTimeFormatter.ofPattern("h:mm a").format(now.atZone(ZoneId.systemDefault())), color = Color.White, fontSize = 13.sp)
                }
            }

            val left: @Composable (Modifier) -> Unit = { paneModifier ->
                HomePanel("TV", externalSelection ?: "", HomeCyan, paneModifier, onTv, compactPortraitHome) {
                    LazyColumn(state = tvListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        itemsIndexed(channelResults) { index, channel ->
                            HomeButton(
                                "${number(channel)}  ${channel.name}",
                                Modifier.fillMaxWidth()
                                    .then(if (index == 0) Modifier.focusRequester(tvLaunchFocus) else Modifier)
                                    .then(focus("tv-$index")),
                                { onChannel(channel) }
                            )
                        }
                    }
                }
            }

            val center: @Composable (Modifier) -> Unit = { paneModifier ->
                HomePanel("RADIO", radioStatus, HomePurple, paneModifier, onRadio, compactPortraitHome) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        HomeRadioIconAction(radioPlaying, currentStation != null, focus("radio-toggle").focusRequester(accessLaunchFocus), onRadioToggle)
                        HomeBareAction("Stop", focus("radio-stop"), onRadioStop)
                    }
                    LazyColumn(state = radioListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        itemsIndexed(radioResults) { index, station ->
                            HomeButton(
                                station.name,
                                Modifier.fillMaxWidth()
                                    .then(if (index == 0) Modifier.focusRequester(radioListStation) else Modifier)
                                    .then(focus("radio-$index")),
                                { onStation(station) }
                            )
                        }
                    }
                }
            }

            val right: @Composable (Modifier, Boolean, Boolean) -> Unit = { paneModifier, showApps, showContinue ->
                Column(paneModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    preview?.invoke()
                    if (showApps) {
                        LazyRow(state = appsListState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            itemsIndexed(appResults) { index, app ->
                                HomeButton(app.name, focus("app-$index"), { onApp(app) })
                            }
                        }
                    }
                    if (showContinue) {
                        LazyRow(state = continueListState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            itemsIndexed(recentChannels) { index, channel ->
                                HomeButton(channel.name, focus("recent-$index"), { onRecentChannel(channel) })
                            }
                        }
                    }
                }
            }

            // Checked in order: the phone stack wins even when side-by-side panes would also fit.
            BoxWithConstraints(Modifier.weight(1f)) {
                when {
                    isPhoneCompact -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(HomeRules.phoneSectionGapDp().dp)) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            label = { Text("Search") },
                            modifier = Modifier.fillMaxWidth().focusRequester(searchInputFocus).testTag("home-search-field"),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                keyboard?.hide()
                                val found = channels.any { it.name.contains(query, ignoreCase = true) } ||
                                    searchableStations.any { it.name.contains(query, ignoreCase = true) } ||
                                    apps.any { it.name.contains(query, ignoreCase = true) }
                                searchNote = if (found) "" else onGoogleSearch(query)
                            })
                        )
                        if (searchNote.isNotEmpty()) Text(searchNote, color = HomeMuted, fontSize = 13.sp)
                        left(Modifier.fillMaxWidth().weight(1f))
                        center(Modifier.fillMaxWidth().weight(1f))
                        // Apps follow the query; recent channels are never filtered.
                        right(Modifier.fillMaxWidth(), true, true)
                    }
                    multiColumn -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(if (shortTvHeight) 6.dp else 10.dp)) {
                        left(Modifier.weight(1f).fillMaxHeight())
                        center(Modifier.weight(1f).fillMaxHeight())
                        right(Modifier.weight(1f).fillMaxHeight(), true, true)
                    }
                    else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        left(Modifier.fillMaxWidth().weight(1f))
                        center(Modifier.fillMaxWidth().weight(1f))
                        right(Modifier.fillMaxWidth(), true, true)
                    }
                }
            }
        }

        if (searchExpanded && !isPhoneCompact) {
            Dialog(
                onDismissRequest = {
                    closeSearch()
                    runCatching { searchTriggerFocus.requestFocus() }
                },
                properties = DialogProperties(true, false, false)
            ) {
                // Recomputed on every recomposition from the unfiltered lists, name-only, and
                // empty for a blank query.
                val channelMatches = if (query.isBlank()) emptyList() else channels.filter { it.name.contains(query, ignoreCase = true) }
                val stationMatches = if (query.isBlank()) emptyList() else searchableStations.filter { it.name.contains(query, ignoreCase = true) }
                val appMatches = if (query.isBlank()) emptyList() else apps.filter { it.name.contains(query, ignoreCase = true) }
                Column(
                    Modifier.fillMaxWidth(0.8f).background(HomeSurface, RoundedCornerShape(12.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        label = { Text("Search") },
                        modifier = Modifier.fillMaxWidth().focusRequester(searchInputFocus).testTag("home-search-field"),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            keyboard?.hide()
                            searchNote = if (channelMatches.isEmpty() && stationMatches.isEmpty() && appMatches.isEmpty()) onGoogleSearch(query) else ""
                        })
                    )
                    if (searchNote.isNotEmpty()) Text(searchNote, color = HomeMuted, fontSize = 13.sp)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        itemsIndexed(channelMatches) { index, channel ->
                            HomeButton(
                                channel.name,
                                Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(searchResultFocus) else Modifier),
                                {
                                    // Search is closed before the callback, so the dialog is gone
                                    // and the panes are unfiltered by the time the channel opens.
                                    closeSearch()
                                    onChannel(channel)
                                }
                            )
                        }
                        itemsIndexed(stationMatches) { _, station ->
                            HomeButton(station.name, Modifier.fillMaxWidth(), {
                                closeSearch()
                                onStation(station)
                            })
                        }
                        itemsIndexed(appMatches) { _, app ->
                            HomeButton(app.name, Modifier.fillMaxWidth(), {
                                closeSearch()
                                onApp(app)
                            })
                        }
                    }
                }
            }
        }
    }
}
