package family.tv.brave

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BraveHandoffTest {
    private val app = RuntimeEnvironment.getApplication()
    private var paused = 0
    private var resumed = 0

    @Before
    fun fresh() {
        RadioOwnership.resetForTest()
        BraveAudioSession.current = null
        BraveAudioStore.accept(app)
    }

    private fun open(url: String) = BraveWatch.open(app, url,
        BraveOpen(BraveOpenMode.VIDEO_AUDIO, radioPlaying = true, stationId = "rb:1", pause = { paused++ }, resume = { resumed++ }))

    /** Shows Brave's media session to the app in [state]. */
    private fun braveSession(state: Int) {
        val controller = MediaController(app, MediaSession(app, "brave").sessionToken)
        shadowOf(controller).setPackageName(BraveWatch.PACKAGE)
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(controller)
    }

    private fun comeBack() {
        val look = BraveSessionGate.look(app)
        BraveAudioSession.returned(look.audio, look.pause ?: {})
    }

    @Test
    fun opensTheVideoInBraveAndResumesTheRadioWhenBraveIsSilentOnReturn() {
        assertTrue(open("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(BraveWatch.PACKAGE, BraveWatch.DISPATCHER), intent.component)
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", intent.dataString)
        assertEquals(1, paused)
        assertEquals("dQw4w9WgXcQ", BraveAudioSession.current?.videoId)
        assertTrue(BraveAudioSession.current!!.allowUnmute)
        braveSession(PlaybackState.STATE_PAUSED)
        comeBack()
        assertEquals(1, resumed)
        assertEquals(HandoffPhase.RADIO_RESUMED, RadioOwnership.phase)
    }

    @Test
    fun braveStillPlayingIsPausedAndTheRadioWaitsForManualRecovery() {
        open("https://youtu.be/dQw4w9WgXcQ")
        braveSession(PlaybackState.STATE_PLAYING)
        comeBack()
        assertEquals(0, resumed)
        assertTrue(RadioOwnership.needsManualRecovery)
        BraveAudioSession.manualRecover()
        assertEquals(1, resumed)
        BraveAudioSession.manualRecover()
        assertEquals(1, resumed)
    }

    @Test
    fun withoutBravesSessionTheAudioIsUnverifiedAndTheRadioWaits() {
        open("https://m.youtube.com/watch?v=dQw4w9WgXcQ")
        assertEquals(ExternalAudio.UNVERIFIED, BraveSessionGate.look(app).audio)
        comeBack()
        assertEquals(0, resumed)
        assertEquals(HandoffPhase.MANUAL_RECOVERY_REQUIRED, RadioOwnership.phase)
    }

    @Test
    fun braveNotStartingResumesTheRadioAndOtherLinksAreRefused() {
        shadowOf(app).checkActivities(true)
        assertFalse(open("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        assertEquals(1, paused)
        assertEquals(1, resumed)
        assertEquals("brave-not-started", BraveAudioSession.last?.reason)
        assertFalse(open("https://vimeo.com/123"))
        assertEquals(1, paused)
    }

    @Test
    fun onlyWatchAndShortLinksCarryAVideoId() {
        assertEquals("dQw4w9WgXcQ", BraveWatch.videoId("youtu.be/dQw4w9WgXcQ extra"))
        assertNull(BraveWatch.videoId("https://www.youtube.com/shorts/dQw4w9WgXcQ"))
        assertNull(BraveWatch.videoId("https://www.youtube.com/watch?v=short"))
        assertTrue(BraveWatch.isYouTube("https://music.youtube.com/watch?v=x"))
    }
}
