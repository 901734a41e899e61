package family.tv

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import family.tv.musicvision.MusicVisionPlayerHost
import family.tv.musicvision.MusicVisionScreen
import family.tv.musicvision.MusicVisionTabBar
import family.tv.musicvision.TvSearchPlayback
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MainActivity : ComponentActivity() {
    /**
     * Deadline in SystemClock.uptimeMillis() time; the 100 ms loop clears the feedback once the
     * clock reaches it, so feedback can outlive it by up to one tick.
     */
    private var feedbackUntil = 0L
    var radioPausedForPreview = false
    private var resumeVideo = false
    lateinit var store: Store
    var tvEntries: List<TvEntry> = emptyList()
    private var guideHiddenIds: Set<String> = emptySet()
    /**
     * "playlist" selects playlist handling in the import effect; any other value is treated as an
     * EPG import.
     */
    var importKind = ""
    val importDocument = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // A cancelled picker returns null and leaves the current import untouched.
            setImportUri(uri)
        }
    }

    /** Screen root: the current page, its dialogs and the effects that drive playback, guide and imports. */
    @Composable fun App() {
        val radio = rememberSaveableStateHolder()
        val radioToken = remember { mutableIntStateOf(0) }
        val radioTitle = remember { mutableStateOf("RADIO DIAL") }
        // Reapplied only when fullscreen flips; onDispose restores nothing.
        DisposableEffect(getViewer().fullscreen) { windowMode(getViewer().fullscreen); onDispose {} }
        LaunchedEffect(Unit) {
            while (true) {
                val tick = SystemClock.uptimeMillis()
                // tick receives whether a caption dialog, audio dialog or playback error is
                // showing, alongside the monotonic uptime.
                setViewer(getViewer().tick(tick, getCaptionDialog() || getAudioDialog() || getPlaybackError() != null))
                getFeedback()?.let { if (tick >= feedbackUntil) setFeedback(null) }
                delay(100)
            }
        }
        LaunchedEffect(getCategory(), getCountry(), getRegion(), getOnlyFavorites()) {
            // Also runs once on first composition, writing the current filters back unchanged.
            store.prefs.edit().putString("category", getCategory()).putString("country", getCountry()).putString("region", getRegion()).putBoolean("onlyFavorites", getOnlyFavorites()).apply()
        }
        LaunchedEffect(Unit) {
            while (true) {
                setGuideClock(Instant.now())
                getSelected()?.let { channel ->
                    if (!channel.radio && !contentAllowed(channel)) {
                        getPlayer()?.pause(); getPlayer()?.stop()
                        setNotice("Programming excluded by the family preference.")
                    }
                }
                delay(30_000)
            }
        }
        val currentImport = getImportUri()
        // Keyed on the URI. Clearing it at the end relaunches this effect, which then exits at the
        // null check. Picking the same file again still counts as a new key.
        LaunchedEffect(currentImport) {
            val uri = getImportUri() ?: return@LaunchedEffect
            setStatus("Reading import…")
            runCatching { withContext(Dispatchers.IO) { readImport(uri) } }
                .mapCatching { parsed ->
                    if (importKind == "playlist") {
                        @Suppress("UNCHECKED_CAST")
                        val imported = parsed as List<Channel>
                        // The in-memory list and the stored list are each merged with their own
                        // base and deduplicated separately.
                        setChannels(Rules.deduplicate(getChannels() + imported))
                        store.saveChannels(Rules.deduplicate(store.channels() + imported))
                        // The count is taken before deduplication, so it includes entries dropped
                        // as duplicates.
                        setNotice("Imported ${parsed.size} HTTPS entries. Rights and availability are not independently verified. Recording remains blocked.")
                    } else {
                        // An empty EPG fails and keeps the existing programmes. An empty playlist
                        // is accepted.
                        if (parsed.isEmpty()) throw IllegalStateException("No programmes in the file")
                        @Suppress("UNCHECKED_CAST")
                        setPrograms(parsed as List<Program>)
                        store.savePrograms(getPrograms())
                        val zone = ZoneId.systemDefault().id
                        // The system zone ID is stored with the success so later guide times can
                        // be related to it.
                        store.saveEpgSuccess(zone)
                        setEpgError("")
                        setNotice("Imported ${getPrograms().size} EPG programs.")
                    }
                }.onFailure {
                    val reason = it.message ?: "Import failed"
                    store.saveEpgFailure(reason)
                    setEpgError(reason)
                    setNotice(EpgGuide.importNotice(reason, getPrograms().isNotEmpty()))
                }
            // Runs after success and after failure alike.
            setImportUri(null); setStatus("Import finished")
        }
        LaunchedEffect(getPage(), getViewer().fullscreen, isPlaying()) { syncPlaybackScreen() }
        // Back is intercepted only away from home or in fullscreen. On the home page the system
        // handles it.
        BackHandler(getPage() != "home" || getViewer().fullscreen) { back() }
        // The radio page returns early, so no tab bar and none of the dialogs below are composed
        // while it is open.
        if (getPage() == "radio") {
            FamilyRadio(
                player = getPlayer(),
                prefs = store.prefs,
                onStation = { setSelected(it.channel()) },
                onHome = { home() },
                onExternal = { external(it) },
                token = radioToken.intValue,
                title = radioTitle.value,
                onMusicPreview = ::onMusicPreview,
                onRelease = { radioPausedForPreview = false; MusicVisionPlayerHost.release() },
            )
            return
        }
        // Fullscreen live also returns early. Only the caption picker is shown here, and closing
        // it re-shows the overlay.
        if (getViewer().fullscreen && getPage() == "live") {
            FullscreenPlayer(
                getPlayer(),
                getSelected()?.name ?: "Family TV",
                getViewer().overlay,
                getFeedback(),
                getPlaybackError(),
                getCaptionOptions().let { if (it.isEmpty()) "CC Not Available" else if (getCaptionPreference().enabled) "CC ON" else "CC OFF" },
                isPlaying(),
                !isLocal(),
                { setViewer(getViewer().show(SystemClock.uptimeMillis())) },
                { setViewer(getViewer().touch(SystemClock.uptimeMillis(), it)) },
                ::step,
                { openGuide() },
                { setCaptionDialog(true); setViewer(getViewer().show(SystemClock.uptimeMillis())) },
                ::showAudio,
                { getPlayer()?.let { playback -> if (playback.isPlaying) { saveResume(); playback.pause() } else { if (playback.playbackState == Player.STATE_IDLE) playback.prepare(); playback.play() } }; setViewer(getViewer().show(SystemClock.uptimeMillis())) },
                { setPlaybackError(null); getPlayer()?.prepare(); getPlayer()?.play(); setViewer(getViewer().show(SystemClock.uptimeMillis())) },
                ::handleRemote,
            )
            if (getCaptionDialog()) CaptionPicker(getCaptionOptions(), getCaptionPreference(), {
                setCaptionPreference(it); Captions.save(store.prefs, it); setCaptionDialog(false); setViewer(getViewer().show(SystemClock.uptimeMillis()))
            }) { setCaptionDialog(false); setViewer(getViewer().show(SystemClock.uptimeMillis())) }
            return
        }
        // Home and MusicVision draw edge to edge. Other pages get insets and padding. Remote keys
        // reach handleRemote before any child.
        Column(
            Modifier
                .then(if (getPage() == "home" || getPage() == "musicvision") Modifier.fillMaxSize() else Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 2.dp))
                .onPreviewKeyEvent { handleRemote(it.nativeKeyEvent) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (getPage() != "home" && getPage() != "musicvision")
                MusicVisionTabBar(
                    onTune = { openTuner(this@MainActivity, radioTitle, radioToken, it) },
                    onLive = { setPage("live"); setGuide(true); setOnlyFavorites(false) },
                    onLibrary = { setPage("library") },
                    onMusicVision = { setPage("musicvision"); setVideoSearchToken(getVideoSearchToken() + 1) },
                    onSearch = { TvSearchPlayback.close(store.prefs); setPage("musicvision") },
                    onHome = { home() },
                    onSettings = { setPage("settings") },
                    label = when (getPage()) { "live" -> "LIVE TV"; "radio" -> "FAMILY RADIO"; "library" -> "MY LIBRARY"; else -> "" },
                )
            when (getPage()) {
                "musicvision" -> Box(Modifier.weight(1f)) {
                    MusicVisionScreen(
                        onRadioDial = { openTuner(this@MainActivity, radioTitle, radioToken, "RADIO DIAL") },
                        onTune = { openTuner(this@MainActivity, radioTitle, radioToken, it) },
                        onHome = { home() },
                        onLive = { setPage("live"); setGuide(true) },
                        onMusicPreview = ::onMusicPreview,
                        radioPlaying = { getPlayer()?.isPlaying == true && getPlayer()?.currentMediaItem?.mediaId?.startsWith("rb:") == true },
                        onBack = { home() },
                        onSettings = { setPage("settings") },
                        onRadioToggle = {
                            val controller = getPlayer()
                            val station = RadioStore(store.prefs).last()
                            val onRadio = controller?.currentMediaItem?.mediaId?.startsWith("rb:") == true
                            if (controller != null && controller.isPlaying && onRadio) {
                                controller.pause()
                            } else if (station != null && controller != null && controller.currentMediaItem?.mediaId == "rb:${station.id}" && controller.playbackState != Player.STATE_IDLE) {
                                controller.play()
                            } else if (station != null) {
                                homePlayRadio(station)
                            }
                        },
                        onRadioVolume = {
                            getPlayer()?.let { controller ->
                                if (controller.currentMediaItem?.mediaId?.startsWith("rb:") == true) {
                                    // Cycles 0.3 → 0.45 → 0.6 → 0.75 → 0.9 → 1.0 (capped from
                                    // 1.05) → 0.3. From the default 1.0 the first press drops to
                                    // 0.3.
                                    controller.volume = if (controller.volume >= 0.95f) 0.3f else (controller.volume + 0.15f).coerceAtMost(1f)
                                }
                            }
                        },
                        onVideoPreview = ::onMusicPreview,
                        onPauseRadio = { pauseRadioForBrave() },
                        onLibrary = { setPage("library") },
                        videoSearchToken = getVideoSearchToken(),
                    )
                }
                "streaming" -> Box(Modifier.weight(1f)) { StreamingHub(tvEntries, store.prefs) { getPlayer()?.pause(); resumeVideo = false } }
                "discovery" -> Box(Modifier.weight(1f)) { DiscoveryScreen { external(it) } }
                "dvr" -> LazyColumn { item { RecordingsHeader() }; item { RecordingsSummary() }; items(getRecordings(), key = { it.id }) { RecordingRow(it) } }
                "apps" -> LazyColumn {
                    item { AppsHeader() }
                    item { AppsIntro() }
                    // A missing or malformed asset yields an empty list and the page still
                    // renders.
                    val rows = runCatching { assets.open("external-services.json").bufferedReader().use { JSONArray(it.readText()) } }.getOrDefault(JSONArray())
                    items(rows.length()) { AppRow(rows, it) }
                    item { AppsPlaylist() }
                    item { AppsGuide() }
                    item { AppsRadio() }
                    item { AppsSources() }
                    item { AppsRoutes() }
                    item { AppsDevices() }
                    item { AppsHelp() }
                    item { AppsFooter() }
                }
                "home" -> radio.SaveableStateProvider("three-panel-home") { HomeDashboard() }
                "library" -> LazyColumn { item { LibraryHeader() }; if (getLibrary().isEmpty()) item { LibraryEmpty() }; items(getLibrary(), key = { it.first }) { LibraryRow(it) }; item { LibraryFooter() } }
                "settings" -> LazyColumn {
                    item { SettingsTop() }
                    item { SettingsSection() }
                    item { SettingsPlayback() }
                    item { SettingsCaptions() }
                    item { SettingsGuide() }
                    item { SettingsImport() }
                    item { SettingsRadio() }
                    item { SettingsFamily() }
                    item { SettingsStorage() }
                    item { SettingsAbout() }
                    item { SettingsFooter() }
                }
                "catalog", "catalog-favorites" -> Box(Modifier.weight(1f)) {
                    // The return value is discarded; it is called only for its read in this scope.
                    getHealthVersion()
                    TvCatalogScreen(
                        tvEntries.filter { it.entity != "CHANNEL" || UsaGuideRules.visible(it.id, it.country, guideHiddenIds) },
                        getFavorites(),
                        { Catalog.health(store.prefs, it).state() },
                        { tune(it) },
                        { id -> setFavorites(Rules.toggleFavorite(getFavorites(), id)); store.prefs.edit().putStringSet("favorites", getFavorites()).apply() },
                        { url -> getPlayer()?.pause(); external(url) },
                        { setPage("discovery") },
                        "EN FAMILY TV",
                        getPage() == "catalog-favorites",
                    )
                }
                "live", "radio" -> Column(Modifier.weight(1f)) {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // With a 320 dp width this gives 180 + 72 = 252 dp. With 400 dp it gives
                        // 297 dp, which is capped at 260 dp.
                        val playerHeight = minOf(maxWidth * 9 / 16 + 72.dp, 260.dp)
                        // Side by side on television or at 650 dp and wider, stacked otherwise.
                        if (television || maxWidth >= 650.dp) Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            when {
                                getPage() == "radio" -> PlayerPane(Modifier.weight(1f).height(playerHeight))
                                // On live, the player only appears for a selected channel with no
                                // external guide that is playing or about to play.
                                getSelected() != null && getExternalGuideId() == null && (isPlaying() || getPlayer()?.playWhenReady == true) -> PlayerPane(Modifier.weight(1f).height(playerHeight))
                            }
                            GuidePane(Modifier.weight(1f))
                        } else Column { if (getPage() == "radio") PlayerPane(Modifier.fillMaxWidth().height(playerHeight)) else if (getSelected() != null && getExternalGuideId() == null && (isPlaying() || getPlayer()?.playWhenReady == true)) PlayerPane(Modifier.fillMaxWidth().height(playerHeight)); GuidePane(Modifier.weight(1f)) }
                    }
                }
                else -> {}
            }
        }
        // "playlist-consent" is a sentinel notice. Confirming it sets importKind before the picker
        // opens, so the import is parsed as a playlist.
        getNotice()?.let { message ->
            if (message == "playlist-consent") AlertDialog({ setNotice(null) }, { TextButton(onClick = { setNotice(null); importKind = "playlist"; importDocument.launch(arrayOf("*/*")) }) { Text("Choose file") } }, dismissButton = { TextButton(onClick = { setNotice(null) }) { Text("Not now") } }, title = { Text("Consent") }, text = { Text("Only import playlists you are allowed to use.") })
            else AlertDialog({ setNotice(null) }, { TextButton(onClick = { setNotice(null) }) { Text("OK") } }, title = { Text("Notice") }, text = { Text(message) })
        }
        getScheduleFor()?.let { schedule -> ScheduleDialog(schedule) }
        getEpgAssign()?.let { pending -> EpgAssignDialog(pending) }
        if (getCaptionDialog()) CaptionPicker(getCaptionOptions(), getCaptionPreference(), {
            setCaptionPreference(it); Captions.save(store.prefs, it); setCaptionDialog(false)
        }) { setCaptionDialog(false) }
        if (getFilterDialog()) AlertDialog(
            { setFilterDialog(false) },
            { TextButton(onClick = { setFilterDialog(false) }) { Text("Done") } },
            title = { Text("Filters") },
            text = {
                LazyColumn {
                    item { FilterHeader() }
                    item { FilterCategory() }
                    item { FilterCountry() }
                    item { FilterRegion() }
                    item { FilterFavorites() }
                    item { FilterRow() }
                    item { FilterReset() }
                }
            },
        )
        // Nothing is shown unless the external guide ID matches an entry, even when the flag is
        // set.
        if (getRouteSourcesOpen()) tvEntries.firstOrNull { it.id == getExternalGuideId() }?.let { entry ->
            AlertDialog(
                { setRouteSourcesOpen(false) },
                { TextButton(onClick = { setRouteSourcesOpen(false) }) { Text("Close") } },
                title = { RouteSourcesTitle(entry) },
                text = {
                    Column(
                        Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    ) {
                        getRouteFailure()?.let { Text(it, color = Color(0xFFFFD59E)) }
                        Text("External access. If playback fails inside the provider, come back and try another source.", fontSize = 12.sp)
                        eligibleRoutes(entry.id).forEach { route ->
                            TextButton({
                                // The chosen provider is remembered per channel before it is
                                // opened.
                                store.prefs.edit().putString("channel.provider." + entry.id, route.id).apply()
                                openExternalChannel(entry, route.id)
                            }) { Text(route.name) }
                            Row(horizontalArrangement = Arrangement.Start) {
                                TextButton(
                                    { external("https://play.google.com/store/apps/details?id=${route.packageName}") },
                                ) { Text("Store") }
                                TextButton({ external(route.url) }) { Text("Open") }
                            }
                        }
                    }
                },
            )
        }
        getNumberFor()?.let { target ->
            // The entered number starts over whenever another channel is edited.
            var number by remember(target.id) { mutableStateOf(number(target).toString()) }
            // Unlike number, this is not keyed on the target. It carries over if the target
            // changes while the dialog stays open, and resets only when the dialog leaves
            // composition.
            var failed by remember { mutableStateOf("") }
            AlertDialog(
                { setNumberFor(null) },
                {
                    NumberConfirm(number, this@MainActivity, target) {
                        failed = it
                    }
                },
                title = { NumberTitle(target) },
                text = { NumberBody(number, failed) { number = it } },
            )
        }
    }

}
