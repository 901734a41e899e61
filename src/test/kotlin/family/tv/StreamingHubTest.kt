package family.tv

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class StreamingHubTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen = Screen(activity)
    private val prefs = Store(activity).prefs

    private fun entry(id: String, name: String, url: String, playback: TvPlayback = TvPlayback.EXTERNAL_APP) =
        TvEntry(id, name, "", url, "US", "en", emptyList(), name, playback)

    private val entries = listOf(
        entry("official-netflix", "Netflix", "https://www.netflix.com/", TvPlayback.SUBSCRIPTION),
        entry("official-pluto", "Pluto TV", "https://pluto.tv/"),
        entry("official-tubi", "Tubi", "https://tubitv.com/"),
        entry("direct-news", "Direct News", "", TvPlayback.DIRECT_PLAYBACK),
    )

    private fun names() = screen.nodes().flatMap(screen::labels).filter { it in entries.map(TvEntry::name) }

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
        screen.settle { !has("Checking app…") }

        // Favourites first in saved order, then the rest; the direct entry is no provider.
        assertEquals(listOf("Netflix", "Tubi", "Pluto TV"), names())
        screen.click("★ Favorites")
        screen.click("Move Tubi up")
        assertEquals(listOf("Tubi", "Netflix"), names())
        assertEquals("official-tubi|official-netflix|official-pluto", prefs.getString("streaming.order", ""))

        screen.click("All providers")
        screen.type("Filter providers", "plu")
        assertEquals(listOf("Pluto TV"), names())
        screen.click("Favorite Pluto TV")
        assertEquals(setOf("official-tubi", "official-netflix", "official-pluto"), prefs.getStringSet("streaming.favorites", null))
        screen.click("Open app")
        assertEquals("tv.pluto.android", shadowOf(activity).nextStartedActivity.component?.packageName)
        screen.click("Remove app")
        val remove = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to "package:tv.pluto.android", remove.action to remove.dataString)

        screen.type("Filter providers", "netf")
        screen.click("Install app")
        assertEquals("https://play.google.com/store/apps/details?id=com.netflix.ninja", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(3, left)
    }

    @Test
    fun installedProviderRowSendsItsWebsite() {
        val pluto = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tv.pluto.android"; name = "tv.pluto.android.Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("tv.pluto.android"), pluto,
        )
        shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        activity.setContent { StreamingHub(entries, prefs) {} }
        screen.settle { !has("Checking app…") }
        screen.type("Filter providers", "plu")
        screen.click("Website")
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://pluto.tv/", site.action to site.dataString)
    }
}
