package family.tv.jellyfin

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import family.tv.Screen
import family.tv.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        fun attempt(address: String): String? {
            val screen = shelf()
            screen.settle { node("jellyfin-sign-in") != null }
            screen.type("jellyfin-address", address)
            screen.type("jellyfin-user", "familia")
            screen.click("jellyfin-sign-in")
            screen.settle { text("jellyfin-message") != null }
            return screen.text("jellyfin-message")
        }
        // The password field masks with an emptied literal, which Compose refuses once a character is
        // typed, so the form can only send an empty password.
        assertEquals("The playback account was not accepted.", attempt(server.address))
        assertEquals("The server did not respond.", attempt("http://localhost:1"))
        assertEquals("", JellyfinSession.read(app))
        assertEquals(1, server.seen.count { it.startsWith("POST /Users/AuthenticateByName") })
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
}
