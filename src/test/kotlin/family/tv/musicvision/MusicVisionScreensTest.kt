package family.tv.musicvision

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import family.tv.Screen
import family.tv.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.artwork.ArtworkServices
import standin.bridge.Bridge

@RunWith(RobolectricTestRunner::class)
class MusicVisionScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = Screen(activity)
    private val prefs = Store(activity).prefs

    private fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        screen.frames()
    }

    @Test
    fun tabBarMovesBetweenPages() {
        val moves = mutableListOf<String>()
        show {
            MusicVisionTabBar({ moves += "tune:$it" }, { moves += "live" }, { moves += "library" }, { moves += "musicvision" },
                { moves += "search" }, { moves += "home" }, { moves += "settings" }, label = "LIVE TV")
        }
        listOf("Family Radio", "Live TV", "My Library", "MusicVision", "Search videos", "Home", "Settings").forEach(screen::click)
        assertEquals(listOf("tune:RADIO DIAL", "live", "library", "musicvision", "search", "home", "settings"), moves)
    }

    @Test
    fun previewHandsTheAudioOverAndBack() {
        ArtworkServices.start()
        val radio = mutableListOf<Boolean>()
        val clip = "https://video-ssl.itunes.apple.com/preview/9250574.m4v"
        show {
            MusicVisionStage("Marea Norte", "Faro", "Radio Sur", "Playing", emptyList(), true, "", false, "", "", {}, {}, {}, {},
                performance = SharedPerformance(songKey = "k"), queue = listOf(clip),
                onPreviewAudio = { radio += it }, radioPlaying = { true })
        }
        screen.settle { MusicVisionPlayerHost.playing }
        assertEquals(VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED, MusicVisionPlayerHost.session.mode)
        screen.click("Speaker")
        assertEquals(listOf(true), radio)
        assertEquals(VideoListenMode.VIDEO_AUDIO_ACTIVE, MusicVisionPlayerHost.session.mode)
        screen.click("Close")
        assertEquals(listOf(true, false), radio)
        // Once the video's audio is held, the stage keys the clip by its URLs: Close suppresses those.
        assertEquals(clip, MusicVisionPlayerHost.suppressedKey)
        MusicVisionPlayerHost.release()
    }

    @Test
    fun screenOpensWithoutTouchingTheRadio() {
        val radio = mutableListOf<String>()
        show { MusicVisionScreen({}, {}, onPauseRadio = { radio += "pause" }, onPlayRadio = { radio += "play" }) }
        assertTrue(screen.has("musicvision-stage"))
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
        screen.click("musicvision-dial"); screen.click("musicvision-correct")
        assertTrue(screen.has("musicvision-edit-artist") && screen.hasText("Save correction"))
        screen.click("musicvision-photos"); screen.click("musicvision-logos")
        assertEquals(listOf("dial", "correct", "photos", "logos"), calls)
    }

    @Test
    @Config(qualifiers = "h1200dp") // the tools sit below the stage
    fun toolsAreReachedAndReport() {
        prefs.edit().putBoolean("musicvision.externalRecognition", true).apply()
        show { MusicVisionScreen({}, {}) }
        assertTrue(screen.has("musicvision-catalog"))
        screen.click("Turn off external recognition")
        assertEquals(false, prefs.getBoolean("musicvision.externalRecognition", true))
        assertEquals(AcousticRecognitionPolicy.statusMessage(false), screen.text("musicvision-note-text"))
    }

    @Test
    fun approvedCatalogPanelShowsStatusAndGoesBack() {
        var back = false
        show { ApprovedCatalogPanel({ back = true }) }
        screen.settle { hasText("The catalog is empty.") }
        screen.click("approved-catalog-back")
        assertTrue(back)
    }

    @Test
    fun videoSearchPairsSearchesOpensSavesAndRestores() {
        Bridge.start()
        show { TvVideoSearch(radioPlaying = { false }) }
        screen.type("Bridge host", "127.0.0.1")
        screen.type("tv-pair-code", Bridge.code)
        screen.click("Link")
        screen.settle { hasText("TV linked") }
        screen.type("tv-search-text", "los andes")
        screen.click("Search")
        screen.settle { has("tv-hit-sbLnBr1dgA1") }
        // VEVO first: the VEVO upload leads the list.
        assertEquals("tv-hit-sbLnBr1dgA3", screen.nodes().first { screen.labels(it).any { l -> l.startsWith("tv-hit-") } }.config[SemanticsProperties.TestTag])
        screen.click("Abrir en Brave")
        assertTrue(prefs.getString("tv.search.opened", "")!!.isNotBlank())
        screen.click("Add to My Library")
        screen.click("Save link")
        screen.settle { Bridge.saved.isNotEmpty() }
        assertEquals("Los Andes", Bridge.saved.last().getString("artist"))
        show { TvVideoSearch() }
        assertTrue(screen.has("tv-hit-sbLnBr1dgA1"))
    }
}
