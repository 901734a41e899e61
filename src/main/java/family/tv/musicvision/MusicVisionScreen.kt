/*
 * Composes the MusicVision page: a button bar, then one of three panes chosen by pane. The main
 * pane is a lazy list of the stage, Continue Watching, the tools beside the note and collector
 * status, and the recent plays. Two effects keep the data fresh: a loop republishes the radio's
 * current song through NowPlayingHub every 700 ms, and a reload-keyed effect loads the dashboard
 * on the IO dispatcher. Document pickers run their imports on IO with exportNote and reload, and
 * changes to fullscreen and playing are passed up through the immersive hooks.
 */
package family.tv.musicvision

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.R
import family.tv.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MusicVision page: the stage over the radio's song, continue watching, the catalog with its
 * tools, the collector status and history, the TV video search and the approved catalog.
 * Opened from the app's pages and from Family Radio's MUSICVISION tab; each passes its own hooks.
 */
@Composable
fun MusicVisionScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onTabChange: (String) -> Unit = {},
    onRadioDial: () -> Unit = { onTabChange(MusicVisionNavigation.DIAL) },
    onTune: (String) -> Unit = onTabChange,
    onLive: () -> Unit = {},
    onLibrary: () -> Unit = {},
    onSettings: () -> Unit = {},
    onExit: () -> Unit = onHome,
    onPlayingRadio: () -> Boolean = { false },
    radioPlaying: () -> Boolean = onPlayingRadio,
    onStationId: () -> String = { "" },
    onToggleRadio: () -> Unit = {},
    onRadioToggle: () -> Unit = onToggleRadio,
    onVolumeUp: () -> Unit = {},
    onRadioVolume: () -> Unit = onVolumeUp,
    onPauseRadio: () -> Unit = {},
    onPlayRadio: () -> Unit = {},
    // As the activity's hand-off: the radio resumes only when the preview paused it.
    onMusicPreview: (Boolean) -> Unit = remember { mutableStateOf(false) }.let { paused -> { active: Boolean ->
        if (active) { if (!paused.value && radioPlaying()) { paused.value = true; onPauseRadio() } } else if (paused.value) { onPlayRadio(); paused.value = false } } },
    onVideoPreview: (Boolean) -> Unit = onMusicPreview,
    onImmersiveChange: (Boolean) -> Unit = {},
    onRadioImmersiveChange: (Boolean) -> Unit = {},
    videoSearchToken: Int = 0,
) {
    val context = LocalContext.current
    val prefs = remember { Store(context).prefs }
    val scope = rememberCoroutineScope()
    // A new token reopens the video search when it was left open.
    var pane by remember(videoSearchToken) {
        // The search pane is chosen only when startInVideoSearch accepts the token and the
        // TvSearchPlayback.OPEN_FLAG preference is true; a new token reruns this choice.
        mutableStateOf(MusicVisionRoutes.selectedTab(MusicVisionRoutes.startInVideoSearch(videoSearchToken) && prefs.getBoolean(TvSearchPlayback.OPEN_FLAG, false)))
    }
    // performance and now start from the hub's current value, so the stage has a song before the
    // first poll finishes.
    val performance = remember { mutableStateOf(NowPlayingHub.current) }
    val now = remember { mutableStateOf(NowPlayingHub.current.asNowPlaying()) }
    val videoAvailable = remember { mutableStateOf(false) }
    val correct = remember { mutableStateOf(false) }
    val editArtist = remember { mutableStateOf("") }
    val editTitle = remember { mutableStateOf("") }
    val exportNote = remember { mutableStateOf("") }
    val playing = remember { mutableStateOf(false) }
    val stageFullscreen = remember { mutableStateOf(false) }
    // A counter rather than a flag: each increment reruns the dashboard load below.
    val reload = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val dash = remember { mutableStateOf<MusicVisionDash?>(null) }
    // The song on the radio, from the collector, as the home session panel reads it.
    LaunchedEffect(Unit) {
        // The loop runs until the composition leaves; delay is where cancellation takes effect,
        // and its 700 ms sets how quickly a new song appears.
        while (true) {
            val snapshot = SongCollector.active?.snapshot()
            val draft = NowPlayingPolicy.present(snapshot, false)
            // Artwork is read on IO only when the policy shows the song; otherwise an empty
            // CachedArtwork goes to publish.
            val cover = if (draft.showSong) withContext(Dispatchers.IO) { loadCachedArtwork(context, draft) } else CachedArtwork()
            // now and videoAvailable are derived from what publish returns, so all three values
            // stay in step.
            performance.value = NowPlayingHub.publish(snapshot, cover)
            now.value = performance.value.asNowPlaying()
            videoAvailable.value = performance.value.videoAvailable
            delay(700)
        }
    }
    LaunchedEffect(reload.intValue) {
        loading.value = true
        // A failing load yields null instead of throwing, and loading drops back to false either
        // way; CollectorStatus receives both.
        dash.value = withContext(Dispatchers.IO) { runCatching { loadMusicVisionDash(context, true) }.getOrNull() }
        loading.value = false
    }
    // These effects pass fullscreen and playing up to the host, once at first composition and
    // again on each change.
    LaunchedEffect(stageFullscreen.value) { onImmersiveChange(stageFullscreen.value) }
    LaunchedEffect(playing.value) { onRadioImmersiveChange(playing.value) }
    // A cancelled picker returns null and nothing runs; a picked document is processed on IO in
    // the screen's scope.
    fun picked(work: suspend (android.net.Uri) -> Unit): (android.net.Uri?) -> Unit = { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { work(uri) }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), picked { importPhotoPolicy(context, it, exportNote, reload) })
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), picked { importStationLogos(context, it, exportNote, reload) })
    val catalogPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), picked { catalogPickerImport(context, it, exportNote, reload) })
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree(), picked { folderPickerSave(context, it, exportNote, reload) })
    val stage = MusicVisionStageContent(
        scope, context, onRadioDial, photoPicker, logoPicker, onMusicPreview, radioPlaying, onVideoPreview, onTune,
        now, performance, videoAvailable, correct, editArtist, editTitle, exportNote, playing, stageFullscreen,
    )
    // Back is caught only away from the main pane, and it returns there instead of leaving the
    // screen.
    BackHandler(pane != MusicVisionRoutes.PANE_MAIN) { pane = MusicVisionRoutes.PANE_MAIN }
    Column(Modifier.fillMaxSize().background(Color(0xFF05080E)).testTag("musicvision-screen")) {
        // Full screen hides the whole button bar, leaving only the panes.
        if (!stageFullscreen.value) Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TouchButton(stringResource(R.string.mv_back), onClick = onBack)
            TouchButton(stringResource(R.string.nav_musicvision)) { pane = MusicVisionRoutes.PANE_MAIN }
            TouchButton(stringResource(R.string.nav_search_videos)) { pane = MusicVisionRoutes.PANE_SEARCH }
            TouchButton(stringResource(R.string.mv_approved_catalog)) { pane = APPROVED }
            TouchButton(stringResource(R.string.mv_return_to_radio), onClick = onRadioDial)
            TouchButton("Radio", onClick = onRadioToggle)
            TouchButton("Volume", onClick = onRadioVolume)
            // Favorites tunes to the "FAVORITOS" tuner tab, the same route the tab bar's Favorites
            // button uses.
            TouchButton(stringResource(R.string.mv_favorites)) { onTune(MusicVisionNavigation.tunerTab("FAVORITOS")) }
            TouchButton(stringResource(R.string.mv_guide), onClick = onLive)
            TouchButton(stringResource(R.string.nav_my_library), onClick = onLibrary)
            TouchButton(stringResource(R.string.mv_settings), onClick = onSettings)
            TouchButton("Home", onClick = onExit)
        }
        // Any pane value other than search or APPROVED falls through to the main list.
        when (pane) {
            MusicVisionRoutes.PANE_SEARCH -> TvVideoSearch(Modifier.weight(1f), radioPlaying, onStationId, onPauseRadio, onPlayRadio)
            APPROVED -> ApprovedCatalogPanel({ pane = MusicVisionRoutes.PANE_MAIN }, Modifier.weight(1f))
            else -> {
                // These are remembered inside this branch, so switching to another pane and back
                // drops the scroll position and the list scope.
                val listState = rememberLazyListState()
                val listScope = rememberCoroutineScope()
                val tools = MusicVisionLazyItem(
                    context, radioPlaying, onStationId, onPauseRadio, onPlayRadio, reload, exportNote,
                    listScope, listState, scope, catalogPicker, folderPicker,
                )
                // With no dashboard, whether still loading or after a failed load, the recent list
                // is empty.
                val recent = dash.value?.recent.orEmpty()
                LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item {
                        // The stage item is 720 dp tall in full screen and 420 dp otherwise.
                        BoxWithConstraints(Modifier.fillMaxWidth().then(if (stageFullscreen.value) Modifier.height(720.dp) else Modifier.height(420.dp))) {
                            with(stage) { Content() }
                        }
                    }
                    // The argument switches between 1 and 0 as playing changes.
                    item { ContinueWatchingBand(if (playing.value) 1 else 0) }
                    item { Text(stringResource(R.string.mv_tools_title), color = Color.White, fontSize = 16.sp) }
                    // The note and the collector status sit beside the tools: a tool's focus scrolls the
                    // list back to them, so an item after the tools would not come on screen by remote.
                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(Modifier.weight(1.2f)) { tools(this@item) }
                            Column(Modifier.weight(1f)) {
                                if (exportNote.value.isNotBlank()) Text(exportNote.value, Modifier.testTag("musicvision-note-text"), color = Color(0xFFB6F5C6), fontSize = 13.sp)
                                CollectorStatus(loading, dash)
                            }
                        }
                    }
                    // One row per recent play, each given the list's scope and state.
                    items(recent.size) { SongPlayItemContent(recent, listScope, listState)(this, it) }
                }
            }
        }
    }
}

/**
 * A private pane value for the approved catalog: the bar button sets it and the when above
 * compares against it.
 */
private const val APPROVED = "APPROVED CATALOG"
