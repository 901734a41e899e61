package family.tv

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class StreamingHubTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val prefs = Store(activity).prefs

    private fun entry(id: String, name: String, url: String, playback: TvPlayback = TvPlayback.EXTERNAL_APP) =
        TvEntry(id, name, "", url, "US", "en", emptyList(), name, playback)

    private val entries = listOf(
        entry("official-netflix", "Netflix", "https://www.netflix.com/", TvPlayback.SUBSCRIPTION),
        entry("official-pluto", "Pluto TV", "https://pluto.tv/"),
        entry("official-tubi", "Tubi", "https://tubitv.com/"),
        entry("direct-news", "Direct News", "", TvPlayback.DIRECT_PLAYBACK),
    )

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
    )

    private fun names() = nodes().flatMap { it.labels() }.filter { it in entries.map(TvEntry::name) }

    private fun node(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>): SemanticsNode {
        var node: SemanticsNode? = nodes().firstOrNull { label in it.labels() } ?: error("no node $label")
        while (node != null && action !in node.config) node = node.parent
        return node!!
    }

    private fun click(label: String) {
        node(label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun type(label: String, text: String) {
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    @Test
    fun providersInSavedOrderOpenInstallRemoveAndMove() {
        // Pluto's TV app is installed: it answers the leanback launcher.
        val pluto = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tv.pluto.android"; name = "tv.pluto.android.Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("tv.pluto.android"), pluto,
        )
        prefs.edit().putStringSet("streaming.favorites", setOf("official-tubi", "official-netflix"))
            .putString("streaming.order", "official-pluto|official-netflix").apply()
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        var left = 0
        activity.setContent { StreamingHub(entries, prefs) { left++ } }
        settle()
        for (i in 1..50) if (nodes().any { "Checking app…" in it.labels() }) { Thread.sleep(50); settle() }

        // Favourites first in saved order, then the rest; the direct entry is no provider.
        assertEquals(listOf("Netflix", "Tubi", "Pluto TV"), names())
        click("★ Favorites")
        click("Move Tubi up")
        assertEquals(listOf("Tubi", "Netflix"), names())
        assertEquals("official-tubi|official-netflix|official-pluto", prefs.getString("streaming.order", ""))

        click("All providers")
        type("Filter providers", "plu")
        assertEquals(listOf("Pluto TV"), names())
        click("Favorite Pluto TV")
        assertEquals(setOf("official-tubi", "official-netflix", "official-pluto"), prefs.getStringSet("streaming.favorites", null))
        click("Open app")
        assertEquals("tv.pluto.android", shadowOf(activity).nextStartedActivity.component?.packageName)
        click("Remove app")
        val remove = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to "package:tv.pluto.android", remove.action to remove.dataString)

        type("Filter providers", "netf")
        click("Install app")
        assertEquals("https://play.google.com/store/apps/details?id=com.netflix.ninja", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(3, left)
    }
}
