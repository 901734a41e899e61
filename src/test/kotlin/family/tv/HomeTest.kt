package family.tv

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.Device
import standin.host.LiveStreams
import standin.radio.RadioDirectory

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class HomeTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = Screen(activity)
    private val calls = mutableListOf<String>()
    private val now = Instant.parse("2025-01-01T12:00:00Z")
    private val fox = Channel("fox", "Fox Weather", "https://example.org/fox.m3u8")
    private val news = Channel("news", "Evening News", "https://example.org/news.m3u8", epgId = "news.us")
    private val salsa = RadioStation("salsa", "Salsa Clasica", "https://example.org/salsa", "PR", "", "salsa")
    private val jazz = RadioStation("jazz", "Jazz Night", "https://example.org/jazz", "US", "", "jazz")
    private val netflix = HomeApp("netflix", "Netflix", "Streaming", listOf("com.netflix.ninja"), "https://www.netflix.com/")

    private fun show() {
        activity.setContent {
            ThreePanelHome(
                listOf(fox, news), listOf(Program("news.us", "Evening Report", now.minusSeconds(600), now.plusSeconds(600))), now, "fox", setOf("news"),
                { if (it == fox) 1 else 2 }, { "No EPG information" }, { calls += "channel ${it.id}" }, { calls += "favorite ${it.id}" },
                listOf(salsa, jazz), salsa, true, "PLAYING", setOf("jazz"), { calls += "station ${it.id}" }, { calls += "radio-favorite ${it.id}" },
                { calls += "toggle" }, { calls += "stop" }, listOf(netflix), listOf(HomeResume("movie", "Home Movie", 125_000)),
                { calls += "app ${it.id}" }, { calls += "resume ${it.id}" }, { calls += "settings" }, { calls += "tv" }, { calls += "radio" },
                { calls += "shortcut $it" }, externalSelection = "Pluto TV", onSources = { calls += "sources" }, onAnotherSource = { calls += "another" },
                vpnConnected = true, onVpn = { calls += "vpn" }, onFamilyMix = { calls += "family-mix" }, onMusicVision = { calls += "musicvision" },
                onGoogleSearch = { "" }, epgBindings = mapOf("fox" to "fox.us"),
            )
        }
        screen.frames()
    }

    @Test
    fun panesShowTheirRowsAndTheirActionsReachTheApp() {
        val fox = "universal-fox-weather-us"
        val prefs = Store(activity).prefs
        prefs.edit().putString("health:$fox", """{"httpStatus":200,"format":"HLS_MASTER","checkedAt":"","playableAt":"${Instant.now()}"}""").commit()
        Store(activity).savePrograms(listOf(Program("FoxWeather.us", "Morning Radar", Instant.now().minusSeconds(600), Instant.now().plusSeconds(600))))
        LiveStreams.start(); RadioDirectory.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val device = Device(main).apply { advance(500) }
        val app = main.get()
        val home = Screen(app)
        fun radio() = app.player!!.run { isPlaying && currentMediaItem?.mediaId?.startsWith("rb:") == true }
        // TV pane: the channel's programme now, its star, its row.
        assertTrue(home.has("Morning Radar"))
        home.click("Favorite FOX Weather")
        assertEquals(setOf(fox), prefs.getStringSet("favorites", null))
        home.click("1  FOX Weather"); device.advance(500)
        assertEquals(fox, app.player!!.currentMediaItem?.mediaId)
        // An external channel with no app installed: the pane names its provider and Sources offers the routes again.
        home.click("4  News Now"); home.click("Close")
        assertTrue(home.has("News Now / Playback in the official app"))
        home.click("Sources")
        assertTrue(home.hasText("External access."))
        home.click("Close")
        // Radio pane: a station's star keeps it; its row plays it until Stop radio.
        home.click("Favorite station SomaFM · Drone Zone")
        assertEquals(listOf("SomaFM · Drone Zone"), RadioStore(prefs).favorites().map { it.name })
        home.click("SomaFM · Drone Zone")
        home.settle { radio() }
        home.click("Stop radio")
        home.settle { !radio() }
        // The continue strip's station and a shortcut, each tapped where it is drawn: they have width for their text.
        fun tap(label: String) = home.node(label)!!.boundsInRoot.center.let { device.tap(it.x, it.y) }
        tap("Radio")
        home.settle { radio() }
        tap("Streaming")
        assertEquals("streaming", app.page)
        main.pause().stop().destroy()
    }

    @Test
    fun homeSearchKeepsOnlyTheBestRankedHitsUpToEight() {
        val channels = (1..10).map { Channel("n$it", "News", "https://n$it.example/") } + Channel("live", "News Live", "https://live.example/")
        val found = HomeSearch.find("news", channels, emptyList(), listOf(HomeApp("x", "Other", "News / Official", emptyList(), "https://x.example/")))
        assertEquals(8 to 11, found.hits.size to found.total)
        assertEquals(0, HomeSearch.find("n", channels, emptyList(), emptyList()).total)
    }

    @Test
    fun searchFindsAcrossPanesAndHandsAnUnmatchedQueryToGoogleTv() {
        show()
        screen.click("home-search-open")
        assertTrue(screen.has("home-search-overlay"))
        screen.type("home-search", "jazz night")
        screen.click("home-search-go")
        assertTrue(screen.has("1 match in Family TV"))
        // The station hit draws its logo mark: with no logo to load, the name's first letter.
        assertTrue(screen.has("J"))
        screen.click("home-search-hit")
        assertEquals(listOf("station jazz"), calls)
        assertFalse(screen.has("home-search-overlay"))

        screen.click("home-search-open")
        // Back closes the search.
        activity.onBackPressedDispatcher.onBackPressed()
        screen.frames()
        assertFalse(screen.has("home-search-overlay"))

        // MainActivity hands an unmatched query to the global search activity; this device has none, which the note says.
        val app = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        app.settle { has("home-search-open") }
        app.click("home-search-open")
        app.type("home-search", "cartoons")
        app.click("home-search-go")
        assertEquals(GoogleTvSearch.rejected, app.text("home-search-note"))
    }
}
