package family.tv.brave

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.WindowManager
import family.tv.MainActivity
import family.tv.RadioStation
import family.tv.RadioStore
import family.tv.Screen
import family.tv.Store
import family.tv.musicvision.TvSearchPlayback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.bridge.Bridge
import standin.host.LiveStreams
import standin.radio.RadioDirectory

/** The radio's hand-off to Brave as MainActivity joins it: MusicVision's TV search opens the video, the return resumes the radio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class BraveHandoffTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    private val screen by lazy { Screen(main.get()) }

    @Before
    fun fresh() {
        RadioOwnership.resetForTest()
        BraveAudioSession.current = null
        BraveAudioStore.accept(app)
        RadioDirectory.start(); LiveStreams.start(); Bridge.start()
    }

    @After
    fun close() { main.get().player?.run { stop(); main.pause().stop().destroy() } }

    private fun radioPlaying() = main.get().player?.run { isPlaying && currentMediaItem?.mediaId?.startsWith("rb:") == true } == true

    /** Plays the last station from MusicVision, then opens the first TV search hit in Brave. */
    private fun open() {
        RadioStore(Store(app).prefs).saveLast(RadioStation("a26f2f35-9215-5bb0-9183-09d6ee28e03f", "Austin Classic Rock",
            "https://streams.api.radio-browser.info/stream/a26f2f35-9215-5bb0-9183-09d6ee28e03f", "US", "Texas", "rock", codec = "MP3"))
        main.setup()
        screen.settle { main.get().player != null && has("home-musicvision") }
        screen.click("home-musicvision")
        screen.settle { has("Search videos") }
        screen.click("Radio")
        screen.settle { radioPlaying() }
        screen.click("Search videos")
        screen.type("Bridge host", "127.0.0.1")
        screen.type("tv-pair-code", Bridge.code)
        screen.click("Link")
        screen.settle { hasText("TV linked") }
        screen.type("tv-search-text", "los andes")
        screen.click("Search")
        screen.settle { has("tv-hit-sbLnBr1dgA3") }
        screen.click("Abrir en Brave")
    }

    /** Shows Brave's media session to the app in [state]. */
    private fun braveSession(state: Int) {
        val controller = MediaController(app, MediaSession(app, "brave").sessionToken)
        shadowOf(controller).setPackageName(BraveWatch.PACKAGE)
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
        shadowOf(main.get().getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(controller)
    }

    /** Brave comes to the front and the user comes back to the app. */
    private fun comeBack() {
        main.pause().stop()
        main.restart().resume()
        screen.frames()
    }

    @Test
    fun opensTheVideoInBraveAndResumesTheRadioWhenBraveIsSilentOnReturn() {
        open()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(ComponentName("com.brave.browser", "com.google.android.apps.chrome.IntentDispatcher"), intent.component)
        assertEquals("https://www.youtube.com/watch?v=sbLnBr1dgA3", intent.dataString)
        assertFalse(radioPlaying())
        assertEquals("sbLnBr1dgA3", BraveAudioSession.current?.videoId)
        assertTrue(BraveAudioSession.current!!.allowUnmute)
        braveSession(PlaybackState.STATE_PAUSED)
        comeBack()
        screen.settle { radioPlaying() }
        assertEquals(HandoffPhase.RADIO_RESUMED, RadioOwnership.phase)
    }

    @Test
    fun braveStillPlayingIsPausedAndTheRadioWaitsForManualRecovery() {
        open()
        braveSession(PlaybackState.STATE_PLAYING)
        comeBack()
        assertFalse(radioPlaying())
        assertTrue(RadioOwnership.needsManualRecovery)
        BraveAudioSession.manualRecover()
        screen.settle { radioPlaying() }
        main.get().player!!.pause()
        BraveAudioSession.manualRecover()
        screen.frames()
        assertFalse(radioPlaying())
    }

    @Test
    fun withoutBravesSessionTheRadioWaitsForTheRecoveryOfferedOnce() {
        open()
        comeBack()
        assertFalse(radioPlaying())
        assertEquals(HandoffPhase.MANUAL_RECOVERY_REQUIRED, RadioOwnership.phase)
        screen.click("Resume radio")
        screen.settle { radioPlaying() }
        comeBack()
        assertFalse(screen.has("Resume radio"))
        assertTrue(main.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun braveNotStartingResumesTheRadio() {
        shadowOf(app).checkActivities(true)
        open()
        assertTrue(screen.hasText(TvSearchPlayback.MISSING))
        assertEquals("brave-not-started", BraveAudioSession.last?.reason)
        screen.settle { radioPlaying() }
    }

    @Test
    fun onlyWatchAndShortLinksCarryAVideoId() {
        assertEquals("dQw4w9WgXcQ", BraveWatch.videoId("youtu.be/dQw4w9WgXcQ extra"))
        assertNull(BraveWatch.videoId("https://www.youtube.com/shorts/dQw4w9WgXcQ"))
        assertNull(BraveWatch.videoId("https://www.youtube.com/watch?v=short"))
        assertTrue(BraveWatch.isYouTube("https://music.youtube.com/watch?v=x"))
        assertFalse(BraveWatch.isYouTube("https://vimeo.com/123"))
    }
}
