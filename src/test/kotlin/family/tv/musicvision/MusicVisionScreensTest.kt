package family.tv.musicvision

import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import family.tv.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import standin.artwork.ArtworkServices
import standin.bridge.Bridge

@RunWith(RobolectricTestRunner::class)
class MusicVisionScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val prefs = Store(activity).prefs

    private fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        settle()
    }

    private fun settle() {
        ShadowLooper.idleMainLooper()
        ComposeHost.of(activity)!!.scene.render()
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return ComposeHost.of(activity)!!.scene.semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.label() = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text },
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
        config.getOrNull(SemanticsProperties.TestTag),
    )

    private fun find(label: String) = nodes().lastOrNull { label in it.label() } ?: error("no node $label")
    private fun has(label: String) = nodes().any { label in it.label() }
    private fun hasText(part: String) = nodes().any { n -> n.label().any { part in it } }

    private fun click(label: String) {
        var node: SemanticsNode? = find(label)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun type(label: String, text: String) {
        var node: SemanticsNode? = find(label)
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    private fun until(what: String, check: () -> Boolean) {
        repeat(100) { if (check()) return; Thread.sleep(50); settle() }
        error("timed out waiting for $what")
    }

    @Test
    fun tabBarMovesBetweenPages() {
        val moves = mutableListOf<String>()
        show {
            MusicVisionTabBar({ moves += "tune:$it" }, { moves += "live" }, { moves += "library" }, { moves += "musicvision" },
                { moves += "search" }, { moves += "home" }, { moves += "settings" }, label = "LIVE TV")
        }
        listOf("Family Radio", "Favorites", "Explore", "Live TV", "My Library", "MusicVision", "Search videos", "Home", "Settings").forEach(::click)
        assertEquals(listOf("tune:RADIO DIAL", "tune:FAVORITOS", "tune:EXPLORAR", "live", "library", "musicvision", "search", "home", "settings"), moves)
        assertTrue(has("LIVE TV"))
    }

    @Test
    fun nowPlayingShowsTheRadioSong() {
        val song = SharedPerformance(stationId = "s1", stationName = "Radio Sur", title = "Faro", artist = "Marea Norte", identification = "Playing · Saved", songKey = "k@s1", showSong = true)
        show { MusicSessionPanel({ true }, { }, performance = song) }
        assertTrue(has("Marea Norte") && has("Faro") && has("Radio Sur"))
    }

    @Test
    fun previewHandsTheAudioOverAndBack() {
        ArtworkServices.start()
        val radio = mutableListOf<Boolean>()
        show { MusicVisionPreviewContent(listOf("https://video-ssl.itunes.apple.com/preview/1.m4v"), "k", { true }, { radio += it }).Content() }
        until("preview playing") { MusicVisionPlayerHost.playing }
        assertEquals(VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED, MusicVisionPlayerHost.session.mode)
        click("Speaker")
        assertEquals(listOf(true), radio)
        assertEquals(VideoListenMode.VIDEO_AUDIO_ACTIVE, MusicVisionPlayerHost.session.mode)
        click("Close")
        assertEquals(listOf(true, false), radio)
        assertEquals("k", MusicVisionPlayerHost.suppressedKey)
        MusicVisionPlayerHost.release()
    }

    @Test
    fun screenOpensWithoutTouchingTheRadio() {
        val radio = mutableListOf<String>()
        show { MusicVisionScreen({}, {}, onPauseRadio = { radio += "pause" }, onPlayRadio = { radio += "play" }) }
        assertTrue(has("musicvision-stage"))
        assertEquals(emptyList<String>(), radio)
    }

    @Test
    fun stageCommandBarDrivesTheCorrection() {
        val calls = mutableListOf<String>()
        val correcting = mutableStateOf(false)
        show {
            MusicVisionStage("Marea Norte", "Faro", "Radio Sur", "Playing", emptyList(), true, "", false, "Marea Norte", "Faro", {}, {},
                { calls += "correct"; correcting.value = !correcting.value }, { calls += "dial" },
                correcting = correcting.value, onImportExport = { calls += "photos" }, onImportStationLogo = { calls += "logos" })
        }
        click("musicvision-dial"); click("musicvision-correct")
        assertTrue(has("musicvision-edit-artist") && hasText("Save correction"))
        click("musicvision-photos"); click("musicvision-logos")
        assertEquals(listOf("dial", "correct", "photos", "logos"), calls)
    }

    @Test
    fun toolsAreReachedAndReport() {
        prefs.edit().putBoolean("musicvision.externalRecognition", true).apply()
        val note = mutableStateOf("")
        show {
            val scope = rememberCoroutineScope()
            val state = rememberLazyListState()
            val reload = remember { mutableIntStateOf(0) }
            val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {}
            val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {}
            LazyColumn(state = state) {
                item { MusicVisionLazyItem(activity, { false }, { "" }, {}, {}, reload, note, scope, state, scope, files, folder)(this) }
            }
        }
        assertTrue(has("musicvision-catalog"))
        click("Turn off external recognition")
        assertEquals(false, prefs.getBoolean("musicvision.externalRecognition", true))
        assertEquals(AcousticRecognitionPolicy.statusMessage(false), note.value)
    }

    @Test
    fun approvedCatalogPanelShowsStatusAndGoesBack() {
        var back = false
        show { ApprovedCatalogPanel({ back = true }) }
        until("status") { hasText("The catalog is empty.") }
        click("approved-catalog-back")
        assertTrue(back)
    }

    @Test
    fun videoSearchPairsSearchesOpensSavesAndRestores() {
        Bridge.start()
        show { TvVideoSearch(radioPlaying = { false }) }
        type("Bridge host", "127.0.0.1")
        type("tv-pair-code", Bridge.code)
        click("Link")
        until("link") { hasText("TV linked") }
        type("tv-search-text", "los andes")
        click("Search")
        until("results") { has("tv-hit-sbLnBr1dgA1") }
        // VEVO first: the VEVO upload leads the list.
        assertEquals("tv-hit-sbLnBr1dgA3", nodes().first { it.label().any { l -> l.startsWith("tv-hit-") } }.config[SemanticsProperties.TestTag])
        click("Abrir en Brave")
        assertTrue(prefs.getString("tv.search.opened", "")!!.isNotBlank())
        click("Add to My Library")
        click("Save link")
        until("save") { Bridge.saved.isNotEmpty() }
        assertEquals("Los Andes", Bridge.saved.last().getString("artist"))
        show { TvVideoSearch() }
        assertTrue(has("tv-hit-sbLnBr1dgA1"))
    }
}
