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
    fun everyPaneShowsItsRowsAndHandsEachActionOn() {
        show()
        // TV pane: the current programme by the channel's EPG id, the favourite stars.
        assertTrue(screen.has("Evening Report"))
        assertTrue(screen.has("\u2605") && screen.has("\u2606"))
        assertTrue(screen.has("VPN ON"))
        assertTrue(screen.has("Pluto TV / Playback in the official app"))
        // Radio pane: the station playing, with its status.
        assertTrue(screen.has("home-radio-now"))
        assertTrue(screen.has("Playing Salsa Clasica"))
        listOf(
            "Favorite Evening News", "Sources", "Another source", "Favorite station Jazz Night", "home-family-mix",
            "home-musicvision", "Home Movie", "Streaming", "Netflix", "VPN ON", "Stop radio", "1  Fox Weather",
        ).forEach(screen::click)
        assertEquals(
            listOf(
                "favorite news", "sources", "another", "radio-favorite jazz", "family-mix", "musicvision", "resume movie",
                "shortcut Streaming", "app netflix", "vpn", "stop", "channel fox",
            ),
            calls,
        )
    }

    @Test
    fun shortcutsAndContinueEntriesEachGetWidthForTheirText() {
        show()
        // A label squeezed to no width can't be seen, focused or tapped by remote.
        listOf("Apps", "Recientes", "Biblioteca", "Favoritos", "Streaming", "Salsa Clasica", "Home Movie", "Continue at 2 min").forEach { text ->
            val shown = screen.nodes().filter { text in screen.labels(it) }
            assertTrue(text, shown.isNotEmpty() && shown.all { it.boundsInRoot.width > 0f })
        }
        screen.click("Favoritos")
        assertEquals(listOf("shortcut Favoritos"), calls)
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
