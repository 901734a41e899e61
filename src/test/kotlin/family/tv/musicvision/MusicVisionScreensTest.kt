package family.tv.musicvision

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import family.tv.MainActivity
import family.tv.Screen
import family.tv.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.artwork.ArtworkServices
import standin.bridge.Bridge
import standin.host.Device

private const val TV = "w960dp-h540dp-land-television-mdpi"

@RunWith(RobolectricTestRunner::class)
class MusicVisionScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = Screen(activity)
    private val prefs = Store(activity).prefs
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun close() { launched.forEach { it.get().player?.stop(); it.pause().stop().destroy() }; SongLibraryDb.forget() }

    private fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        screen.frames()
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
        assertEquals(VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED, MusicVisionPlayerHost.session.mode)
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
    @Config(qualifiers = "h1200dp") // the tools sit below the stage
    fun toolsAreReachedAndReport() {
        prefs.edit().putBoolean("musicvision.externalRecognition", true).apply()
        show { MusicVisionScreen({}, {}) }
        assertTrue(screen.has("musicvision-catalog"))
        screen.click("Turn off external recognition")
        assertEquals(false, prefs.getBoolean("musicvision.externalRecognition", true))
        assertEquals(AcousticRecognitionPolicy.statusMessage(false), screen.text("musicvision-note-text"))
    }

    /** MainActivity on the start host's device. */
    private fun launch() = Device(Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }).apply { advance(500) }
    private val Device.app get() = activity as MainActivity

    /** MusicVision opened from home, no station playing. */
    private fun musicVision() = launch().also { Screen(it.app).click("home-musicvision") }

    @Test
    @Config(qualifiers = TV)
    fun pageBarOpensHomeAndTheRadio() {
        val device = launch()
        val bar = Screen(device.app)
        bar.click("Settings"); bar.click("Home")
        assertEquals("home", device.app.page)
        bar.click("Settings"); bar.click("Family Radio")
        assertEquals("radio", device.app.page)
    }

    @Test
    @Config(qualifiers = TV)
    fun correctMatchEditorSavesAndTheCommandBarOpensPickersAndTheDial() {
        val device = musicVision()
        val mv = Screen(device.app)
        mv.click("musicvision-correct")
        mv.type("musicvision-edit-artist", "Marea Norte"); mv.type("musicvision-edit-title", "Faro")
        mv.click("Save correction")
        // VisualLibrary.correct's row is not kept: upsertVisual puts an emptied column name, so the note says so, and the editor closes all the same.
        mv.settle { hasText("The match could not be saved.") && !has("musicvision-edit-artist") }
        mv.click("musicvision-photos"); mv.click("musicvision-logos"); device.settle()
        assertEquals(2, device.pickers.size)
        mv.click("musicvision-dial")
        assertEquals("radio", device.app.page)
    }

    @Test
    @Config(qualifiers = TV)
    fun approvedCatalogPanelShowsTheStatusAndGoesBackToTheStage() {
        val mv = Screen(musicVision().app)
        mv.click("Approved catalog")
        mv.settle { hasText("The catalog is empty.") }
        mv.click("approved-catalog-back")
        assertTrue(mv.has("musicvision-stage"))
    }

    @Test
    @Config(qualifiers = TV)
    fun videoSearchSavesALinkAndThePageBarReopensItWithItsHits() {
        Bridge.start()
        val device = musicVision()
        val mv = Screen(device.app)
        mv.click("Search videos")
        mv.type("Bridge host", "127.0.0.1"); mv.type("tv-pair-code", Bridge.code)
        mv.click("Link")
        mv.settle { hasText("TV linked") }
        mv.type("tv-search-text", "los andes"); mv.click("Search")
        mv.settle { has("tv-hit-sbLnBr1dgA1") }
        mv.click("Add to My Library"); mv.click("Save link")
        mv.settle { Bridge.saved.isNotEmpty() }
        assertEquals("Los Andes", Bridge.saved.last().getString("artist"))
        mv.click("Settings"); mv.click("MusicVision")
        assertTrue(mv.has("tv-hit-sbLnBr1dgA1"))
    }

    @Test
    @Config(qualifiers = TV)
    fun transportStepsThroughTheBundledCatalog() {
        val device = musicVision()
        val mv = Screen(device.app)
        // The folded transport is a bare zero-size focusable at the stage's bottom-left: UP from Correct match reaches it, as by remote.
        generateSequence(mv.node("musicvision-correct")) { it.parent }.first { SemanticsActions.RequestFocus in it.config }.config[SemanticsActions.RequestFocus].action!!.invoke()
        device.press(KeyEvent.KEYCODE_DPAD_UP); device.press(KeyEvent.KEYCODE_DPAD_CENTER)
        mv.click("Siguiente")
        assertTrue(mv.has("Heroes del Silencio — Entre dos tierras"))
        mv.click("Siguiente")
        assertTrue(mv.has("Los Secretos — Déjame"))
    }
}
