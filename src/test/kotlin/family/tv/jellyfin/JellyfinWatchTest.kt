package family.tv.jellyfin

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import family.tv.Screen
import family.tv.Store
import family.tv.musicvision.MusicVisionPlayerHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.jellyfin.JellyfinStandin

@RunWith(RobolectricTestRunner::class)
class JellyfinWatchTest {
    private val server = JellyfinStandin(JellyfinCatalog.LIBRARY)
    private val prefs = Store(RuntimeEnvironment.getApplication()).prefs

    @After
    fun stop() {
        MusicVisionPlayerHost.release()
        server.stop()
    }

    @Test
    fun watchPlaysTheStreamWithTheAuthorizationHeaderFromTheResumePoint() {
        val (token, _) = server.session("familia")
        val url = "${server.address}/Videos/${server.videoIds[2]}/stream?static=true"
        var fullscreen = false
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            JellyfinWatch(url, JellyfinLog.authorization(token, deviceId(prefs)), "La Gira", resumeMs = 60_000,
                onFullscreen = { fullscreen = it }, onClose = { closed = true })
        }
        val screen = Screen(activity)
        screen.settle { MusicVisionPlayerHost.playbackPhase == "Playing" }
        assertTrue("GET /Videos/${server.videoIds[2]}/stream?static=true +token" in server.seen)
        assertEquals(60_000L, MusicVisionPlayerHost.peek()!!.currentPosition)
        screen.click("jellyfin-fullscreen")
        screen.click("jellyfin-close")
        assertTrue(fullscreen && closed)
    }
}
