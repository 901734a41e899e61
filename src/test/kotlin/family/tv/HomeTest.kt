package family.tv

import android.content.ComponentName
import android.content.Intent
import android.app.SearchManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class HomeTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val now = Instant.parse("2025-01-01T12:00:00Z")
    private val fox = Channel("fox", "Fox Weather", "https://example.org/fox.m3u8")
    private val news = Channel("news", "Evening News", "https://example.org/news.m3u8", epgId = "news.us")
    private val salsa = RadioStation("salsa", "Salsa Clasica", "https://example.org/salsa", "PR", "", "salsa")
    private val jazz = RadioStation("jazz", "Jazz Night", "https://example.org/jazz", "US", "", "jazz")
    private val netflix = HomeApp("netflix", "Netflix", "Streaming", listOf("com.netflix.ninja"), "https://www.netflix.com/")

    private fun show(googleNote: (String) -> String = { "" }) {
        activity.setContent {
            ThreePanelHome(
                listOf(fox, news), listOf(Program("news.us", "Evening Report", now.minusSeconds(600), now.plusSeconds(600))), now, "fox", setOf("news"),
                { if (it == fox) 1 else 2 }, { "No EPG information" }, { calls += "channel ${it.id}" }, { calls += "favorite ${it.id}" },
                listOf(salsa, jazz), salsa, true, "PLAYING", setOf("jazz"), { calls += "station ${it.id}" }, { calls += "radio-favorite ${it.id}" },
                { calls += "toggle" }, { calls += "stop" }, listOf(netflix), listOf(HomeResume("movie", "Home Movie", 125_000)),
                { calls += "app ${it.id}" }, { calls += "resume ${it.id}" }, { calls += "settings" }, { calls += "tv" }, { calls += "radio" },
                { calls += "shortcut $it" }, externalSelection = "Pluto TV", onSources = { calls += "sources" }, onAnotherSource = { calls += "another" },
                vpnConnected = true, onVpn = { calls += "vpn" }, onFamilyMix = { calls += "family-mix" }, onMusicVision = { calls += "musicvision" },
                onGoogleSearch = googleNote, epgBindings = mapOf("fox" to "fox.us"),
            )
        }
        settle()
    }

    private fun settle() {
        repeat(3) { ShadowLooper.idleMainLooper(); ComposeHost.of(activity)!!.scene.render() }
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return ComposeHost.of(activity)!!.scene.semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.labels() = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text },
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
        config.getOrNull(SemanticsProperties.TestTag),
    )

    private fun has(label: String) = nodes().any { label in it.labels() }

    private fun click(label: String) {
        var node: SemanticsNode? = nodes().firstOrNull { label in it.labels() } ?: error("no node $label")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun type(tag: String, text: String) {
        var node: SemanticsNode? = nodes().first { tag in it.labels() }
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    @Test
    fun everyPaneShowsItsRowsAndHandsEachActionOn() {
        show()
        // TV pane: the current programme through the EPG binding, the detail line, the favourite stars.
        assertTrue(has("Evening Report"))
        assertTrue(has("No EPG information"))
        assertTrue(has("\u2605") && has("\u2606"))
        assertTrue(has("VPN ON"))
        assertTrue(has("Pluto TV / Playback in the official app"))
        // Radio pane: the station playing, with its status.
        assertTrue(has("home-radio-now"))
        assertTrue(has("Playing Salsa Clasica"))
        listOf(
            "Favorite Evening News", "Sources", "Another source", "Favorite station Jazz Night", "home-family-mix",
            "home-musicvision", "Home Movie", "Streaming", "Netflix", "VPN ON", "Stop radio", "1  Fox Weather",
        ).forEach(::click)
        assertEquals(
            listOf(
                "favorite news", "sources", "another", "radio-favorite jazz", "family-mix", "musicvision", "resume movie",
                "shortcut Streaming", "app netflix", "vpn", "stop", "channel fox",
            ),
            calls,
        )
    }

    @Test
    fun searchFindsAcrossPanesAndHandsAnUnmatchedQueryToGoogleTv() {
        val handler = ComponentName("com.google.android.katniss", "com.google.android.katniss.search.SearchActivity")
        show { query ->
            activity.startActivity(GoogleTvSearch.intent(query, handler)!!)
            GoogleTvSearch.opened
        }
        click("home-search-open")
        assertTrue(has("home-search-overlay"))
        type("home-search", "jazz night")
        click("home-search-go")
        assertTrue(has("1 match in Family TV"))
        click("home-search-hit")
        assertEquals(listOf("station jazz"), calls)
        assertFalse(has("home-search-overlay"))

        click("home-search-open")
        type("home-search", "cartoons")
        click("home-search-go")
        assertTrue(has(GoogleTvSearch.opened))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(GoogleTvSearch.ACTION, sent.action)
        assertEquals(handler, sent.component)
        assertEquals("cartoons", sent.getStringExtra(SearchManager.QUERY))
        // Back closes the search.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(has("home-search-overlay"))
    }
}
