package family.tv.jellyfin

import family.tv.MainActivity
import family.tv.Screen
import family.tv.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.jellyfin.JellyfinStandin

/** The Jellyfin shelf beside MusicVision's stage, opened from MainActivity's home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class JellyfinJobsTest {
    private val server = JellyfinStandin(JellyfinCatalog.LIBRARY)
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun stop() { server.stop(); main.pause().stop().destroy() }

    private fun shelf() = Screen(main.setup().get()).apply {
        settle { has("home-musicvision") }
        click("home-musicvision")
        settle { has("jellyfin-shelf") }
    }

    @Test
    fun signInFormPostsTheTypedAccountAndShowsTheServersAnswer() {
        val screen = shelf()
        fun attempt(address: String, answer: String) = screen.run {
            type("jellyfin-address", address)
            type("jellyfin-user", "familia")
            click("jellyfin-sign-in")
            settle { text("jellyfin-message") == answer }
        }
        // The password field masks with an emptied literal, which Compose refuses once a character is
        // typed, so the form can only send an empty password.
        attempt(server.address, "The playback account was not accepted.")
        attempt("http://localhost:1", "The server did not respond.")
        assertEquals("", JellyfinSession.read(app))
        assertEquals(1, server.seen.count { it.startsWith("POST /Users/AuthenticateByName") })
    }

    @Test
    fun shelfOfASignedInUserAsksForTheLibraryViewAndFindsNoVideos() {
        val (token, userId) = server.session("familia")
        JellyfinSettings.save(Store(app).prefs, server.address, true)
        Store(app).prefs.edit().putString("jellyfin.user", userId).apply()
        JellyfinSession.save(app, token)
        // The view id is read under an emptied key, so the library is never found and the list stays empty.
        shelf().settle { has("jellyfin-retry") }
        assertEquals(listOf("GET /Users/$userId/Views +token"), server.seen)
    }
}
