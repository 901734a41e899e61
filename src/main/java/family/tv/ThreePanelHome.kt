/*
 * Builds the launcher home screen: a header, TV, radio and apps panes filtered by one shared
 * query, and a search that sits inline on the phone stack and opens as an overlay on other
 * layouts. ThreePanelHome owns the hoisted states (query, hits, note, last-focus key, search-open
 * flag) and passes the same MutableState objects to the search row, the hit list and the pane
 * helpers, which read and write them directly. Focus return rests on one string key: the focus
 * helpers record the key of whatever gains focus, and only the element whose key matches carries
 * the shared returnFocus requester. Requesting returnFocus after a resume or after closing search
 * therefore lands back on that element. Search runs from the field or button into commitSearch,
 * which fills the hits and the note; SearchOutcome draws the hits, and openHit maps a clicked hit
 * back to a list entry by id. The remaining composables are shared building blocks such as
 * buttons, panels, icons and station rows.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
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
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import java.util.Locale

/**
 * Shared palette: HomeNavy fills the whole home background, HomeSurface backs each HomePanel,
 * HomeCyan is HomeButton's default accent and its focus border, HomePurple tints the radio pane,
 * and HomeMuted colours subtitles and notes.
 */
internal val HomeNavy = Color(0xFF05080E)

internal val HomeSurface = Color(0xFF080D16)

internal val HomeCyan = Color(0xFF32DDF0)

internal val HomePurple = Color(0xFFAA86FF)

internal val HomeMuted = Color(0xFFADC3E2)

/**
 * Home screen with TV, radio and apps panes over one shared search query. Layout depends on
 * whether the device reports television UI mode and on the measured window size. On phones the
 * panes stack under an inline search field; elsewhere search opens in an overlay.
 */
@Composable
fun ThreePanelHome(channels: List<Channel>, programs: List<Program>, now: Instant, selectedId: String?, favorites: Set<String>, number: (Channel) -> Int, channelDetail: (Channel) -> String, onChannel: (Channel) -> Unit, onFavorite: (Channel) -> Unit, stations: List<RadioStation>, currentStation: RadioStation?, radioPlaying: Boolean, radioStatus: String, radioFavorites: Set<String>, onStation: (RadioStation) -> Unit, onRadioFavorite: (RadioStation) -> Unit, onRadioToggle: () -> Unit, onRadioStop: () -> Unit, apps: List<HomeApp>, resumes: List<HomeResume>, onApp: (HomeApp) -> Unit, onResume: (HomeResume) -> Unit, onSettings: () -> Unit, onTv: () -> Unit, onRadio: () -> Unit, onShortcut: (String) -> Unit, preview: (@Composable () -> Unit)? = null, externalSelection: String? = null, onSources: () -> Unit = {}, onAnotherSource: () -> Unit = {}, vpnConnected: Boolean = false, onVpn: () -> Unit = {}, recentChannels: List<Channel> = emptyList(), onRecentChannel: (Channel) -> Unit = {}, onFamilyMix: () -> Unit = {}, onMusicVision: () -> Unit = {}, stationPool: List<RadioStation> = emptyList(), onGoogleSearch: (String) -> String = { "No match in Family TV. Google TV did not accept an external search." }, epgBindings: Map<String, String> = emptyMap()) {
    // rememberSaveable keeps the query across configuration changes and activity recreation. The
    // hit list below uses plain remember, so after recreation the query and note come back but the
    // hits are empty.
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val searchResultsState = remember { mutableStateOf(emptyList<HomeSearchHit>()) }
    var searchResults by searchResultsState
    val searchNoteState = rememberSaveable { mutableStateOf("") }
    var searchNote by searchNoteState
    // Attached only to the first search hit, so the effect below can move focus onto the results.
    val searchResultFocus = remember { FocusRequester() }

    // Search looks through stationPool when it has entries and through the on-screen stations
    // otherwise. The radio pane's own filter further down uses stations in every case.
    val searchableStations = if (stationPool.isNotEmpty()) stationPool else stations

    // Runs each time the hit list changes. A non-empty list moves focus to the first hit.
    // runCatching absorbs the exception requestFocus throws when no element carries the requester
    // yet.
    LaunchedEffect(searchResults) {
        if (searchResults.isNotEmpty()) {
            runCatching { searchResultFocus.requestFocus() }
        }
    }

    // The key of the control that last held focus. It starts as "tv-full" and is saved, so focus
    // return still works after recreation.
    val lastFocusState = rememberSaveable { mutableStateOf("tv-full") }
    var lastFocus by lastFocusState
    // Moves between controls: only the control whose key equals lastFocus attaches it during
    // composition.
    val returnFocus = remember { FocusRequester() }
    val searchInputFocus = remember { FocusRequester() }
    val searchTriggerFocus = remember { FocusRequester() }
    val tvLaunchFocus = remember { FocusRequester() }
    val searchExpandedState = rememberSaveable { mutableStateOf(false) }
    var searchExpanded by searchExpandedState
    val keyboard = LocalSoftwareKeyboardController.current

    // These list states are hoisted here, so scroll positions survive recomposition of the pane
    // lambdas and changes between layouts.
    val tvListState = rememberLazyListState()
    val radioListState = rememberLazyListState()

    val accessLaunchFocus = remember { FocusRequester() }
    val radioListStation = remember { FocusRequester() }

    var pendingRadioSelection by remember { mutableStateOf<String?>(null) }
    // A pending CH− jump: that station's row carries radioListStation until radioJumpFocus clears it.
    val radioJumpId = remember { mutableStateOf<String?>(null) }
    val appsListState = rememberLazyListState()
    val continueListState = rememberLazyListState()

    val lifecycleOwner = LocalLifecycleOwner.current
    var resumeFocusRequest by remember { mutableIntStateOf(0) }

    // Each resume bumps the counter so focus can be handed back after returning to the app.
    DisposableEffect(lifecycleOwner) {
        // When the lifecycle is already resumed, addObserver delivers ON_RESUME at once, so the
        // counter also rises on first registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeFocusRequest++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Waits two frames so the search field is attached before it takes focus.
    LaunchedEffect(searchExpanded) {
        // Keyed on searchExpanded, so closing the search cancels a pending focus attempt and
        // reopening it starts a new one.
        if (!searchExpanded) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        runCatching { searchInputFocus.requestFocus() }
    }

    // Resets every search state in one step. The overlay's hit callbacks call it before opening
    // the item.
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

    // A blank query keeps every channel. Otherwise a channel stays when its name contains the
    // query, ignoring case, so "news" keeps "Evening News". The result is recomputed only when
    // channels or query change.
    val channelResults = remember(channels, query) {
        channels.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true)
        }
    }

    // Stations also match on their tags text, so "jazz" keeps a station whose tags contain "Jazz"
    // even if its name does not.
    val radioResults = remember(stations, query) {
        stations.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true) || it.tags.contains(query, ignoreCase = true)
        }
    }

    val homeConfiguration = LocalConfiguration.current
    // TV detection reads only the UI mode type bits of the configuration.
    val isAndroidTv = (homeConfiguration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Width below 840dp on a non-TV device: a 412dp-wide phone gives true, while a television of
    // any width gives false. This flag only makes the panels compact.
    val compactPortraitHome = homeConfiguration.screenWidthDp < 840 && !isAndroidTv

    // Apps are filtered on name only, following the same blank-query rule as channels.
    val appResults = remember(apps, query) {
        apps.filter {
            query.isBlank() || it.name.contains(query, ignoreCase = true)
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(HomeNavy)) {
        // The window size in dp is truncated to whole numbers for HomeRules, so 411.4dp becomes
        // 411.
        val windowWidth = maxWidth.value.toInt()
        val windowHeight = maxHeight.value.toInt()
        val isPhoneCompact = HomeRules.phoneHomeStack(isAndroidTv, windowWidth, windowHeight)

        // Back handling for the overlay layout. It closes the search and returns focus to the
        // header Search button, which carries searchTriggerFocus.
        BackHandler(enabled = searchExpanded && !isPhoneCompact) {
            closeSearch()
            runCatching { searchTriggerFocus.requestFocus() }
        }

        // On phones Back first clears results and the note, then the query itself.
        BackHandler(enabled = isPhoneCompact && (query.isNotEmpty() || searchResults.isNotEmpty() || searchNote.isNotEmpty())) {
            // Trace: with hits on screen, the first Back clears the hits and the note but keeps
            // the text. A second Back clears the query. Once all three are empty the handler
            // disables itself, and Back passes on to the next handler.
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
        // Heights below 420dp on TV shrink the header buttons and the vertical gaps.
        val shortTvHeight = isAndroidTv && maxHeight < 420.dp

        // Narrow windows below 700dp get smaller header fonts and a narrower VPN button.
        val medium = maxWidth < 700.dp
        // Runs on first composition and again whenever the resume counter or the phone flag
        // changes. Outside the phone stack it sends focus to the control that holds returnFocus.
        LaunchedEffect(resumeFocusRequest, isPhoneCompact) {
            if (!isPhoneCompact) {
                runCatching { returnFocus.requestFocus() }
            }
        }

        // The phone stack pads for the status bar and cutout at the top and the navigation bar at
        // the bottom. TV uses fixed margins only, tighter vertically below 420dp. Other devices
        // pad by the safe-drawing insets plus 12dp.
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

        // Gap between the header and the pane area: HomeRules decides it on phones; elsewhere it
        // is 4dp below 420dp of height and 10dp otherwise.
        Column(modifier = Modifier.fillMaxSize().then(rootPadding), verticalArrangement = Arrangement.spacedBy(if (isPhoneCompact) HomeRules.phoneSectionGapDp().dp else if (maxHeight < 420.dp) 4.dp else 10.dp)) {
            // The phone header carries no Search button or clock, because search lives inline in
            // the stack.
            if (isPhoneCompact) {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .testTag("home-header"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("FAMILY", color = Color.White, fontSize = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Antenna above the TV badge.
                            Canvas(Modifier.width(28.dp).height(8.dp)) {
                                // Two strokes run from the bottom centre out to 35% of the width
                                // on each side at the top. On the 28dp canvas they end at x =
                                // 4.2dp and x = 23.8dp.
                                val c = size.width / 2
                                drawLine(HomeCyan, Offset(c, size.height), Offset(c - size.width * 0.35f, 0f), 2.dp.toPx())
                                drawLine(HomeCyan, Offset(c, size.height), Offset(c + size.width * 0.35f, 0f), 2.dp.toPx())
                            }
                            Box(Modifier.border(2.dp, HomeCyan, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp), contentAlignment = Alignment.Center) {
                                Text("TV", color = HomeCyan, fontSize = 15.sp, maxLines = 1)
                            }
                        }
                    }
                    // The label reflects vpnConnected. The focus keys "vpn" and "settings" let
                    // focus return here.
                    HomeButton(if (vpnConnected) "VPN ON" else "VPN OFF", Modifier.width(76.dp).then(focus("vpn")), onVpn)
                    HomeButton(stringResource(R.string.home_settings), Modifier.width(84.dp).then(focus("settings")), onSettings)
                }
            } else {
                // Header for TV and wide layouts: logo, VPN, a flexible spacer, Search, Settings
                // and a clock.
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
                    // focusProperties routes D-pad down from VPN straight to the TV launch control
                    // instead of the nearest control found by geometry.
                    HomeButton(
                        if (vpnConnected) "VPN ON" else "VPN OFF",
                        Modifier.width(if (medium) 100.dp else 112.dp).then(focus("vpn")).focusProperties { down = tvLaunchFocus },
                        onVpn
                    )
                    Spacer(Modifier.weight(1f))
                    // Carries searchTriggerFocus, so Back in the overlay can put focus back on
                    // this button.
                    HomeButton(
                        "Search",
                        Modifier.width(if (shortTvHeight) 88.dp else 104.dp).testTag("home-search-open").focusRequester(searchTriggerFocus).then(focus("search-open")),
                        { searchExpanded = true }
                    )
                    HomeButton(stringResource(R.string.home_settings), Modifier.width(if (shortTvHeight) 88.dp else 112.dp).then(focus("settings")), onSettings)
                    // The clock shows the passed-in now in the device zone as a 12-hour time with
                    // AM/PM. It only changes when the caller supplies a new now.
                    Text(DateTimeFormatter.ofPattern("h:mm a").format(now.atZone(ZoneId.systemDefault())), color = Color.White, fontSize = 13.sp)
                }
            }

            // The TV pane lists channels with their current programme, the selection and a
            // favourite star; the radio pane adds the actions row, the station playing and
            // favourites. Lazy lists cannot nest inside the stacked layouts' lazy columns, so
            // those layouts draw the short continuous lists.
            val continuous = !multiColumn
            // The pane modifier comes from the layout helper. A null externalSelection becomes "",
            // and HomePanel then shows no subtitle.
            val left: @Composable (Modifier) -> Unit = { paneModifier ->
                HomePanel("TV", externalSelection ?: "", HomeCyan, paneModifier, onTv, compactPortraitHome) {
                    ThreePanelLeftContent(tvLaunchFocus, onTv, externalSelection, continuous, tvListState, channelResults, programs, epgBindings, now, number, lastFocusState, onChannel, selectedId, channelDetail, favorites, onFavorite, returnFocus, onSources, onAnotherSource)
                }
            }

            // Both effects live inside the pane lambda, so they only run while the radio pane is
            // composed. The jump effect restarts with each new jump id, and the scroll effect
            // restarts with a new current station or new filtered results. onPreviewKeyEvent sees
            // keys before any child in the pane does.
            val center: @Composable (Modifier) -> Unit = { paneModifier ->
                LaunchedEffect(radioJumpId.value) { radioJumpFocus(radioResults, radioListState, radioJumpId, radioListStation) }
                LaunchedEffect(currentStation?.id, radioResults) { scrollRadioToCurrentStation(currentStation, radioResults, radioListState, lastFocusState) }
                HomePanel("RADIO", radioStatus, HomePurple, paneModifier.onPreviewKeyEvent { RadioKeyHandler(this, currentStation, radioResults, accessLaunchFocus, lastFocusState, radioJumpId)(it.androidKeyEvent) }, onRadio, compactPortraitHome) {
                    // CenterPanelContent returns a ColumnScope content lambda that is invoked
                    // right away inside the panel's column.
                    CenterPanelContent(currentStation, continuous, radioListState, radioResults, radioFavorites, lastFocusState, onStation, onRadioFavorite, accessLaunchFocus, onRadio, onFamilyMix, onMusicVision, returnFocus, radioStatus, radioPlaying, onRadioToggle, onRadioStop, radioListStation, radioJumpId)(this)
                }
            }

            // Unlike left and center, the apps pane is built by ThreePanelRightContent. It is a
            // composable taking a Modifier and two flags.
            val right = ThreePanelRightContent(isPhoneCompact, preview, appsListState, appResults, lastFocusState, onApp, continueListState, recentChannels, onRecentChannel, currentStation, onStation, resumes, onResume, returnFocus, onShortcut)

            // The phone stack wins over the single column; side-by-side panes never meet it.
            BoxWithConstraints(
                Modifier.weight(1f),
                content = threePanelHomeBoxContent(multiColumn, shortTvHeight, isPhoneCompact, queryState, searchNoteState, lastFocusState, channels, searchableStations, apps, onGoogleSearch, onChannel, onStation, onApp, left, center, right, searchInputFocus, searchResultsState, returnFocus, searchResultFocus)
            )
        }

        // The overlay is drawn after the Column inside the same box, so it sits over the panes. It
        // only exists outside the phone stack.
        if (searchExpanded && !isPhoneCompact) {
            // Search is closed before a hit's callback, so the overlay is gone and the panes are
            // unfiltered by the time the channel, station or app opens.
            HomeSearchOverlay(
                keyboard, searchExpandedState, queryState, searchNoteState, searchResultsState, searchTriggerFocus, searchInputFocus,
                channels, searchableStations, apps, onGoogleSearch, returnFocus, lastFocusState, searchResultFocus,
                { closeSearch(); onChannel(it) }, { closeSearch(); onStation(it) }, { closeSearch(); onApp(it) }
            ).Content()
        }
    }
}


// Draws either a compact clickable row (optional leading slot and subtitle) or an
// outlined button; focus changes its border and fill colours.
@Composable
internal fun HomeButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    highlighted: Boolean = false,
    subtitle: String = "",
    color: Color = HomeCyan,
    container: Color = Color(0xFF080D16),
    leading: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
    selected: Boolean = false,
    fillWidth: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    // Local focus flag that drives the border and fill below.
    var focused by remember { mutableStateOf(false) }
    // Priority is focused, then selected, then highlighted. Selected and highlighted share
    // colours, but selected also gets a 2dp border where highlighted gets 1dp.
    val actualBorder = when {
        focused -> HomeCyan
        selected -> color
        highlighted -> color
        else -> Color(0xFF1C2430)
    }
    // The container argument only shows while the button is neither focused, selected nor
    // highlighted.
    val actualContainer = when {
        focused -> Color(0xFF101820)
        selected -> Color(0xFF080D16)
        highlighted -> Color(0xFF080D16)
        else -> container
    }
    // Compact mode is a plain clickable Row, not a Material button. onFocusChanged sits before
    // clickable so it observes the focus target that clickable adds. A height already in the
    // caller's modifier comes first and wins over this 32dp, for example ChannelItem's 48dp.
    if (compact) {
        Row(
            modifier = modifier
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                .height(32.dp)
                .onFocusChanged { focused = it.isFocused }
                .background(actualContainer, RoundedCornerShape(7.dp))
                .border(
                    width = if (focused) 3.dp else if (selected) 2.dp else 1.dp,
                    color = actualBorder,
                    shape = RoundedCornerShape(7.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The slots sit left and right of a weighted text column, so long labels ellipsize
            // instead of pushing the trailing slot out.
            leading?.invoke()
            Column(modifier = Modifier.weight(1f)) {
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                if (subtitle.isNotBlank()) {
                    Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = HomeMuted, fontSize = 10.sp)
                }
            }
            trailing?.invoke()
        }
    } else {
        val shape = RoundedCornerShape(9.dp)
        // Outlined Material button with at least 44dp of height. Its border width follows the same
        // focused, selected and default steps as the compact row.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.then(if (fillWidth) Modifier.fillMaxWidth() else Modifier).heightIn(min = 44.dp).onFocusChanged { focused = it.isFocused },
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = actualContainer,
                contentColor = Color.White
            ),
            border = BorderStroke(
                width = if (focused) 3.dp else if (selected) 2.dp else 1.dp,
                color = actualBorder
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = if (compact) 2.dp else 6.dp)
        ) {
            // Label layout is delegated, so leading and trailing slots frame the centred text.
            HomeButtonContent(
                text = text,
                subtitle = subtitle,
                compact = compact,
                leadingContent = leading,
                trailing = trailing
            )
        }
    }
}

/**
 * The compact layout places the leading slot before the label. The other layout shows the leading
 * slot, the centred label and subtitle, then the trailing slot.
 */
@Composable
private fun HomeButtonContent(
    text: String,
    subtitle: String,
    compact: Boolean,
    leadingContent: (@Composable () -> Unit)?,
    trailing: (@Composable () -> Unit)? = null
) {
    val labelSize = if (compact) 12.sp else 12.sp
    val subtitleSize = if (compact) 10.sp else 10.sp
    if (compact) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            leadingContent?.invoke()
            HomeLabelText(
                text = text,
                subtitle = subtitle,
                labelSize = labelSize,
                subtitleSize = subtitleSize,
                modifier = Modifier.weight(1f)
            )
        }
    } else Row(verticalAlignment = Alignment.CenterVertically) {
        // Leading slot, the label weighted to fill the remaining width, then the trailing slot.
        leadingContent?.invoke()
        HomeLabelText(
            text = text,
            subtitle = subtitle,
            labelSize = labelSize,
            subtitleSize = subtitleSize,
            modifier = Modifier.weight(1f)
        )
        trailing?.invoke()
    }
}

/**
 * Centred single-line label in semibold, with an optional muted subtitle line. Both ellipsize
 * instead of wrapping, so button height stays fixed.
 */
@Composable
private fun HomeLabelText(
    text: String,
    subtitle: String,
    labelSize: TextUnit,
    subtitleSize: TextUnit,
    modifier: Modifier = Modifier
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = text,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            fontSize = labelSize,
            fontWeight = FontWeight.SemiBold
        )
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                color = HomeMuted,
                fontSize = subtitleSize
            )
        }
    }
}


/**
 * Plain readers of hoisted states. Called during composition, they subscribe the caller to the
 * state like any direct read.
 */
private fun readQuery(state: MutableState<String>): String = state.value

private fun readSearchHits(state: MutableState<List<HomeSearchHit>>): List<HomeSearchHit> = state.value

private fun readSearchNote(state: MutableState<String>): String = state.value

// Searches channels, stations and apps for the current query and stores the hits
// together with a summary note. A blank query clears the hits and asks for input;
// no matches falls back to the note produced by onGoogleSearch.
private fun commitSearch(
    channels: List<Channel>,
    stations: List<RadioStation>,
    apps: List<HomeApp>,
    onGoogleSearch: (String) -> String,
    query: MutableState<String>,
    hits: MutableState<List<HomeSearchHit>>,
    searchNote: MutableState<String>,
) {
    // The query is read at call time, so the field's submit action and the Search button both
    // search the current text.
    val q = readQuery(query)
    // isBlank also treats a query of only spaces as empty.
    if (q.isBlank()) {
        hits.value = emptyList()
        searchNote.value = "Enter a search."
        return
    }
    // HomeSearch.find returns the hits to list and a separate total count; the hits can be fewer
    // than the total.
    val found = HomeSearch.find(q, channels, stations, apps)
    hits.value = found.hits
    // Traces: total 0 shows whatever onGoogleSearch returns, by default a fixed message; total 1
    // gives "1 match in Family TV"; 10 hits of 25 gives "10 of 25 matches in Family TV"; 3 hits of
    // 3 gives "3 matches in Family TV".
    searchNote.value =
        when {
            found.total == 0 -> onGoogleSearch(q)
            found.total == 1 -> "1 match in Family TV"
            found.hits.size < found.total -> "${found.hits.size} of ${found.total} matches in Family TV"
            else -> "${found.total} matches in Family TV"
        }
}

// Opens the channel, station or app a search hit points to, if it is still in its list.
private fun openHit(
    channels: List<Channel>,
    openChannel: (Channel) -> Unit,
    stations: List<RadioStation>,
    tuneRadio: (RadioStation) -> Unit,
    apps: List<HomeApp>,
    openApp: (HomeApp) -> Unit,
    hit: HomeSearchHit,
) {
    // A hit holds only a kind and an id. The live list is searched again, so a hit whose entry has
    // since left its list does nothing when clicked.
    when (hit.kind) {
        HomeSearchKind.CHANNEL -> channels.firstOrNull { it.id == hit.id }?.let(openChannel)
        HomeSearchKind.STATION -> stations.firstOrNull { it.id == hit.id }?.let(tuneRadio)
        HomeSearchKind.APP -> apps.firstOrNull { it.id == hit.id }?.let(openApp)
    }
}

// The search row: the query field and a fixed-width Search button. Both the field's
// submit action and the button run the search.
@Composable
internal fun HomeSearchRow(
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
        // Keys "search" and "search-go" let focus return to the field or the button after the user
        // leaves the screen.
        SearchField(
            readQuery(query),
            // Typing clears the previous hits and the note.
            { query.value = it; hits.value = emptyList(); searchNote.value = "" },
            Modifier
                .weight(1f)
                .focusRequester(searchFocus)
                .then(focus(contentFocus, lastFocusKey, "search")),
            compact,
            { commitSearch(channels, stations, apps, onGoogleSearch, query, hits, searchNote) },
        )
        // The field takes the remaining width; the Search button keeps a fixed width.
        HomeButton(
            text = "Search",
            modifier =
                Modifier
                    .width(if (compact) 84.dp else 104.dp)
                    .testTag("home-search-go")
                    .then(focus(contentFocus, lastFocusKey, "search-go")),
            onClick = { commitSearch(channels, stations, apps, onGoogleSearch, query, hits, searchNote) },
        )
    }
}

// Shows the search note and one button per hit. The first hit carries the results
// focus requester; station hits show their station details and logo, other hits
// show their own detail line.
@Composable
internal fun SearchOutcome(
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
    // The note shows above the hits and may wrap to two lines.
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
                // Station hits take their subtitle from StationPresentation.cardMeta and not from
                // the hit's stored detail.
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
                    .then(focus(contentFocus, lastFocusKey, "search-hit:${hit.kind}:${hit.id}")),
            subtitle = detail,
            leading =
                station?.let { s ->
                    { StationLogoMark(s.id, s.logo, s.name, Modifier.size(28.dp), s.country, s.url) }
                },
            onClick = { openHit(channels, openChannel, stations, tuneRadio, apps, openApp, hit) },
        )
    }
}

/**
 * Reads the last-focus key, which is shared by every focus helper that takes the same state.
 */
internal fun readLastFocusKey(state: MutableState<String>): String = state.value

private fun readSearchOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the open flag of the search layer; closeSearch uses it to hide the layer.
 */
private fun writeSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Hides the keyboard, closes the search and clears the query, the hits and the note.
internal fun closeSearch(
    keyboard: SoftwareKeyboardController?,
    searchLayerOn: MutableState<Boolean>,
    query: MutableState<String>,
    hits: MutableState<List<HomeSearchHit>>,
    searchNote: MutableState<String>,
) {
    // Does the same reset as the local closeSearch inside ThreePanelHome, but works on passed-in
    // states.
    keyboard?.hide()
    writeSearchOpen(searchLayerOn, false)
    query.value = ""
    hits.value = emptyList()
    searchNote.value = ""
}

internal fun readStringState(state: MutableState<String>): String = state.value

/**
 * Example: after a station hit is focused, the key becomes "search-hit:STATION:" plus its id. On
 * recomposition that row alone attaches the requester, and requesting it restores focus there.
 */
internal fun focus(requester: FocusRequester, lastFocusKey: MutableState<String>, key: String): Modifier =
    Modifier
        // Only the element whose key was focused last carries the requester,
        // so requesting focus returns to that element.
        .then(if (readLastFocusKey(lastFocusKey) == key) Modifier.focusRequester(requester) else Modifier)
        .onFocusChanged { if (it.isFocused) lastFocusKey.value = key }

/**
 * Reads an int state; reading it in composition subscribes the caller.
 */
internal fun readIntState(state: MutableIntState): Int = state.intValue


// Counts every ON_RESUME after the first one observed.
private fun DisposableEffectScope.resumeCountEffect(
    owner: LifecycleOwner,
    resumeCount: MutableIntState,
): DisposableEffectResult {
    // first is local to this effect. When the effect restarts, the next ON_RESUME counts as first
    // again.
    var first = true
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Registering while already resumed delivers ON_RESUME at once; that event is skipped.
            // The count becomes 1 only after a real pause and resume.
            if (first) first = false else resumeCount.intValue = resumeCount.intValue + 1
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

@Composable
internal fun HomeRadioStationRow(
    station: RadioStation,
    playing: Boolean,
    favorite: Boolean,
    focusable: Boolean,
    focusRequester: FocusRequester,
    accessFocus: FocusRequester,
    modifier: Modifier,
    favoriteModifier: Modifier,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    // A station button that fills the row, followed by a 32dp favourite star.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The shared requester is attached only when focusable is true. The caller's modifier
        // comes after it, and the tag shows which row is playing.
        HomeButton(
            station.name,
            modifier = Modifier
                .weight(1f)
                .testTag(if (playing) "home-station-playing" else "home-station")
                .then(if (focusable) Modifier.focusRequester(focusRequester) else Modifier)
                .then(modifier)
                // D-pad left moves focus to the access control.
                .onPreviewKeyEvent { event ->
                    event.androidKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                        event.androidKeyEvent.repeatCount == 0 &&
                        event.androidKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
                        accessFocus.runCatching { requestFocus() }.isSuccess
                }
                .semantics { if (playing) contentDescription = "Playing ${station.name}" },
            onClick = onClick,
            color = HomePurple,
            leading = {
                StationLogoMark(
                    id = station.id,
                    url = station.logo,
                    name = station.name,
                    modifier = Modifier.size(22.dp),
                    country = station.country,
                    host = station.url
                )
            },
            fillWidth = true,
            selected = playing
        )
        // A filled star marks a favourite and an outlined star does not. The fixed 36dp height
        // keeps it level with the station row.
        HomeBareAction(
            text = if (favorite) "\u2605" else "\u2606",
            modifier = Modifier
                .width(32.dp)
                .then(favoriteModifier)
                .semantics { contentDescription = "Favorite station ${station.name}" },
            onClick = onFavoriteClick,
            color = HomePurple,
            height = 36.dp
        )
    }
}


// Radio control drawn as a stop square, pause bars or play triangle; turns white while focused.
@Composable
internal fun HomeRadioIconAction(
    isPlaying: Boolean,
    showStop: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    tint: Color,
    height: Dp = 44.dp
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .height(height)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon colour switches to white while the box is focused.
        Canvas(modifier = Modifier.size(23.dp)) {
            val color = if (focused) Color.White else tint
            // showStop takes priority over isPlaying. On the 23dp canvas the stop square starts at
            // 22% (about 5.1dp) and is 56% wide (about 12.9dp), so it sits centred.
            if (showStop) {
                drawRect(
                    color,
                    topLeft = Offset(size.width * 0.22f, size.height * 0.22f),
                    size = Size(size.width * 0.56f, size.height * 0.56f)
                )
            } else if (isPlaying) {
                // Pause uses two bars, each 23% wide, starting at 18% and 59% of the width. That
                // leaves an 18% gap between them.
                drawRect(
                    color,
                    topLeft = Offset(size.width * 0.18f, size.height * 0.13f),
                    size = Size(size.width * 0.23f, size.height * 0.74f)
                )
                drawRect(
                    color,
                    topLeft = Offset(size.width * 0.59f, size.height * 0.13f),
                    size = Size(size.width * 0.23f, size.height * 0.74f)
                )
            } else {
                // The play triangle points right, from (23%, 12%) and (23%, 88%) to (83%, 50%).
                val path = Path()
                path.moveTo(size.width * 0.23f, size.height * 0.12f)
                path.lineTo(size.width * 0.83f, size.height * 0.5f)
                path.lineTo(size.width * 0.23f, size.height * 0.88f)
                path.close()
                drawPath(path, color)
            }
        }
    }
}

@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier,
    compact: Boolean = false,
    onSearch: () -> Unit = {}
) {
    // The hardware-key check and the IME Search action both call onSearch, so remotes and
    // on-screen keyboards submit the same way.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.testTag("home-search").keyboardWhenFocused().heightIn(min = if (compact) 44.dp else 48.dp).onPreviewKeyEvent { event ->
            val isSubmitKey = event.key == Key.Enter ||
                event.key == Key.NumPadEnter ||
                event.androidKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.androidKeyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                event.androidKeyEvent.keyCode == KeyEvent.KEYCODE_SEARCH
            // Only the first key-down of a submit key is consumed. Key-up and repeats pass
            // through, so holding Enter does not run the search again and again.
            if (event.type == KeyEventType.KeyDown && event.androidKeyEvent.repeatCount == 0 && isSubmitKey) {
                onSearch()
                true
            } else {
                false
            }
        },
        label = if (compact) null else {{ Text("Search") }},
        placeholder = if (compact) {{ Text("Search Movies & TV") }} else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = HomeCyan,
            unfocusedBorderColor = Color(0xFF455E8E)
        )
    )
}


// Draws one titled, bordered panel with an optional text button as title and its content below the title.
@Composable
private fun HomePanel(
    title: String,
    subtitle: String,
    color: Color,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Uses hasFocus, so the border lights up while any control inside the panel is focused.
    // focusGroup makes the panel one unit for focus traversal.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .onFocusChanged { focused = it.hasFocus }
            .focusGroup()
            .background(HomeSurface, RoundedCornerShape(if (compact) 12.dp else 18.dp))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) color else color.copy(alpha = 0.65f),
                shape = RoundedCornerShape(if (compact) 12.dp else 18.dp),
            )
            .padding(if (compact) 6.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 6.dp),
    ) {
        // With onClick the title becomes a text button at a fixed 19sp. Without it, the plain
        // title shrinks to 16sp in compact mode.
        if (onClick != null) {
            TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
                Text(title, color = Color.White, fontSize = 19.sp)
            }
        } else {
            Text(title, color = Color.White, fontSize = if (compact) 16.sp else 19.sp, maxLines = 1)
        }
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = color, fontSize = 12.sp)
        }
        content()
    }
}


/**
 * Small rounded square tinted with [color], showing the upper-cased first letter of [name].
 */
@Composable
private fun HomeInitial(name: String, color: Color) {
    // take(1) on an empty name yields "", which leaves an empty tile. Locale.ROOT makes
    // upper-casing independent of the device language.
    Box(
        Modifier
            .size(32.dp)
            .background(color.copy(alpha = 0.22f), RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.take(1).uppercase(Locale.ROOT),
            color = color,
            fontSize = 18.sp,
        )
    }
}

/**
 * Shows the launcher icon of the first installed package of [app], or its
 * initial letter when no installed package or icon is found.
 */
@Composable
internal fun HomeInstalledAppIcon(app: HomeApp) {
    val pm = LocalContext.current.packageManager
    // Packages are tried in order; getApplicationInfo throws for a package that is not installed,
    // so the first one that succeeds wins. The lookup reruns only when app.packages changes.
    val firstInstalled = remember(app.packages) {
        app.packages.firstOrNull {
            runCatching { pm.getApplicationInfo(it, 0) }.isSuccess
        }
    }
    // A null package or a failed icon load both lead to null, which shows the letter tile.
    val icon: Drawable? = remember(firstInstalled) {
        runCatching { firstInstalled?.let { pm.getApplicationIcon(it) } }.getOrNull()
    }
    if (icon != null) {
        // The Drawable is shown through an ImageView. The factory runs once, and update sets the
        // drawable again on recomposition.
        AndroidView(
            factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
            update = { it.setImageDrawable(icon) },
            modifier = Modifier.fillMaxSize(),
        )
    } else {
        HomeInitial(app.name, HomeCyan)
    }
}

/**
 * Focusable, clickable tile that centres [content]; its inset shrinks from 3.dp
 * to 1.dp while the tile is focused, so the content grows.
 */
@Composable
internal fun HomeIconTile(
    modifier: Modifier,
    onClick: () -> Unit,
    contentDescription: String,
    content: @Composable () -> Unit,
) {
    // Tracks this tile's own focus. onFocusChanged sits before clickable, so it sees the focus
    // that clickable provides.
    var highlighted by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { highlighted = it.isFocused }
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(if (highlighted) 1.dp else 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}


/**
 * A single plain action word with no painted background. When focused, the
 * word turns white, grows in size and gets a white rounded border.
 */
@Composable
internal fun HomeBareAction(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
    color: Color,
    height: Dp = 44.dp,
) {
    // The border is 0dp and transparent while unfocused, so focusing it adds the border without
    // moving the layout. Text grows from 23sp to 29sp.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .height(height)
            .border(
                if (focused) 3.dp else 0.dp,
                if (focused) Color.White else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (focused) Color.White else color,
            fontSize = if (focused) 29.sp else 23.sp,
        )
    }
}

/**
 * Muted single message used when a list has nothing to show.
 */
@Composable
internal fun EmptyHome(message: String) {
    Text(
        text = message,
        modifier = Modifier.padding(8.dp),
        color = HomeMuted,
        fontSize = 12.sp,
    )
}

/**
 * Preview entry point wrapped in a dark Material colour scheme.
 */
@Preview
@Composable
private fun ThreePanelHomePreview() {
    MaterialTheme(colorScheme = darkColorScheme()) {
    }
}

// The channel's logo, from its playlist or the bundled official icons.
@Composable
internal fun ChannelLogo(channel: Channel) = TvChannelLogo(ChannelLogos.resolve(channel.id, channel.logoUrl), channel.name)

// One row of the continue strip per recent channel, station playing and resume point.
@Composable
internal fun ChannelItem(channel: Channel, onOpen: (Channel) -> Unit, restore: FocusRequester, lastFocus: MutableState<String>) =
    HomeButton(channel.name, Modifier.width(150.dp).height(48.dp).then(focus(restore, lastFocus, "recent:${channel.id}")), { onOpen(channel) }, subtitle = "Channel", compact = true)

/**
 * The prefix "recent-radio:" differs from a channel's "recent:", so a channel and a station with
 * the same id never share a focus key.
 */
@Composable
internal fun RecentRadioItem(station: RadioStation, onOpen: (RadioStation) -> Unit, restore: FocusRequester, lastFocus: MutableState<String>) =
    HomeButton(station.name, Modifier.width(150.dp).height(48.dp).then(focus(restore, lastFocus, "recent-radio:${station.id}")), { onOpen(station) }, subtitle = "Radio", color = HomePurple, compact = true)

/**
 * Position is turned into whole minutes by integer division: 125000 ms shows "2 min", and anything
 * under 60000 ms shows "0 min".
 */
@Composable
internal fun ResumeItem(resume: HomeResume, onOpen: (HomeResume) -> Unit, restore: FocusRequester, lastFocus: MutableState<String>) =
    HomeButton(resume.title, Modifier.width(150.dp).height(48.dp).then(focus(restore, lastFocus, "resume:${resume.id}")), { onOpen(resume) }, subtitle = "Continue at ${resume.positionMs / 60_000} min", compact = true)

// The lazy-list items of the phone stack and the single column.
@Composable
internal fun LazyItemScope.PreviewPanel(right: @Composable (Modifier, Boolean, Boolean) -> Unit) = right(Modifier.fillMaxWidth(), true, false)

/**
 * Each item wrapper builds a LazyItemScope lambda with a ThreePanelHome helper and invokes it at
 * once with this scope.
 */
@Composable
internal fun LazyItemScope.AppsPanel(right: @Composable (Modifier, Boolean, Boolean) -> Unit) = ThreePanelHomeRightItem(right)(this)

@Composable
internal fun LazyItemScope.TvPanel(left: @Composable (Modifier) -> Unit) = ThreePanelHomeLiveItem(left)(this)

@Composable
internal fun LazyItemScope.RadioPanel(center: @Composable (Modifier) -> Unit) = ThreePanelHomeRadioItem(center)(this)

/**
 * Forwards the hoisted query, note, hit and focus states to ThreePanelHomeSearchColumn, so the
 * inline search shares state with the rest of the home.
 */
@Composable
internal fun LazyItemScope.SearchPanel(
    query: MutableState<String>, searchNote: MutableState<String>, search: FocusRequester, channels: List<Channel>, stationPool: List<RadioStation>, apps: List<HomeApp>,
    onGoogleSearch: (String) -> String, searchHits: MutableState<List<HomeSearchHit>>, restore: FocusRequester, lastFocus: MutableState<String>, resultFocus: FocusRequester,
    onChannel: (Channel) -> Unit, onStation: (RadioStation) -> Unit, onApp: (HomeApp) -> Unit,
) = ThreePanelHomeSearchColumn(query, searchNote, search, channels, stationPool, apps, onGoogleSearch, searchHits, restore, lastFocus, resultFocus, onChannel, onStation, onApp)(this)
