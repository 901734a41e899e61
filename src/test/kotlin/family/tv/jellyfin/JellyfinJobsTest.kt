package family.tv.jellyfin

import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import family.tv.Screen
import family.tv.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.jellyfin.JellyfinStandin

@RunWith(RobolectricTestRunner::class)
class JellyfinJobsTest {
    private val server = JellyfinStandin(JellyfinCatalog.LIBRARY)
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Store(app).prefs

    @After
    fun stop() = server.stop()

    private fun shelf(): Screen {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { JellyfinShelf(active = true, refresh = 0, selectedId = "") { _, _, _, _ -> } }
        return Screen(activity)
    }

    @Test
    fun signInFormPostsTheTypedAccountAndShowsTheServersAnswer() {
        val screen = shelf()
        screen.settle { node("jellyfin-sign-in") != null }
        screen.type("jellyfin-address", server.address)
        screen.type("jellyfin-user", "familia")
        screen.click("jellyfin-sign-in")
        screen.settle { text("jellyfin-message") == "The playback account was not accepted." }
        assertEquals(1, server.seen.count { it.startsWith("POST /Users/AuthenticateByName") })
    }

    @Test
    fun signInOutcomes() = runBlocking {
        fun attempt(address: String, user: String, password: String): String = runBlocking {
            val message = mutableStateOf("")
            val token = mutableStateOf("")
            val busy = mutableStateOf(true)
            val signing = mutableStateOf(true)
            submitSignIn(address, prefs, app, mutableStateOf(password), user, password, busy, message,
                mutableStateOf(""), mutableStateOf(""), token, signing)
            assertFalse(busy.value)
            assertTrue(signing.value)
            message.value
        }
        // The server accepts the playback account, but the catalog reads the user id under an emptied
        // key, so every accepted sign-in ends here and nothing is stored.
        assertEquals("Sign-in was not accepted.", attempt(server.address, "familia", "sofa-nights-2024"))
        assertEquals("Use a playback account, not the administrator.", attempt(server.address, "root", "server-keeper"))
        assertEquals("The server address was not accepted.", attempt("http://192.168.1.20:8096", "familia", "x"))
        assertEquals("The server did not respond.", attempt("http://localhost:1", "familia", "x"))
        assertEquals("", JellyfinSettings.read(prefs))
        assertEquals("", JellyfinSession.read(app))
        assertEquals(2, server.seen.count { it.startsWith("POST /Users/AuthenticateByName") })
    }

    @Test
    fun shelfOfASignedInUserAsksForTheLibraryViewAndFindsNoVideos() {
        val (token, userId) = server.session("familia")
        JellyfinSettings.save(prefs, server.address, true)
        prefs.edit().putString("jellyfin.user", userId).apply()
        JellyfinSession.save(app, token)
        val screen = shelf()
        // The view id is read under an emptied key, so the library is never found and the list stays empty.
        screen.settle { node("jellyfin-retry") != null }
        assertEquals(listOf("GET /Users/$userId/Views +token"), server.seen)
    }

    @Test
    fun choosingAVideoAsksForPlaybackInfoAndEndsWithTheOpenFailure() {
        val (token, userId) = server.session("familia")
        val message = mutableStateOf("")
        var played = false
        val item = JellyfinMedia(server.videoIds[0], "Vivo en el Parque", JellyfinKind.CONCERT, 5_421_000, "")
        MediaSelectedHandler(CoroutineScope(Dispatchers.IO), prefs, mutableStateOf(server.address), mutableStateOf(userId),
            mutableStateOf(token), { _, _, _, _ -> played = true }, message)(item)
        repeat(100) { if (message.value.isEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        // playback() checks the item id against an emptied pattern, so no stream address comes back.
        assertEquals("This video did not open.", message.value)
        assertFalse(played)
        assertEquals(listOf("POST /Items/${item.id}/PlaybackInfo +token"), server.seen)
    }

    @Test
    fun thumbnailsComeFromThePrimaryImageAtTheAskedWidth() = runBlocking {
        val (token, _) = server.session("familia")
        val thumb = mutableStateOf<Bitmap?>(null)
        val item = JellyfinMedia(server.videoIds[1], "Luna de Agosto", JellyfinKind.MUSIC_VIDEO, 214_000, "")
        refreshStripThumb(server.address, token, item, thumb)
        assertNotNull(thumb.value)
        assertEquals(480, thumb.value!!.width)
    }
}
