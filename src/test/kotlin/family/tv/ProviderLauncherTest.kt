package family.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderLauncherTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val launcher = ProviderLauncher(activity)

    private fun entry(id: String, url: String, playback: TvPlayback = TvPlayback.EXTERNAL_APP) =
        TvEntry(id, id, "", url, "US", "en", emptyList(), id, playback)

    @Test
    fun opensTheAppOrTheOfficialSiteAndReportsWhatCannotOpen() {
        val pluto = entry("official-pluto", "https://pluto.tv/")
        val main = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tv.pluto.android"; name = "tv.pluto.android.Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.pluto.android"), main)
        val message = mutableStateOf("unset")
        OpenAction({}, launcher, pluto, message)()
        assertEquals("", message.value)
        assertEquals("tv.pluto.android", shadowOf(activity).nextStartedActivity.component?.packageName)
        // The site forms skip the installed app.
        OpenWebAction({}, launcher, pluto, message)()
        assertEquals("https://pluto.tv/", shadowOf(activity).nextStartedActivity.dataString)
        OpenSiteAction({}, launcher, pluto, message)()
        assertEquals("https://pluto.tv/", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(mapOf("official-pluto" to true, "official-tubi" to false), installedStatus(listOf(pluto, entry("official-tubi", "https://tubitv.com/")), launcher))

        assertEquals("Destination unavailable.", launcher.open(entry("official-none", "http://plain.example/")))
        shadowOf(activity.application).checkActivities(true)
        assertEquals("No compatible app. Try the browser: https://tubitv.com/", launcher.open(entry("official-tubi", "https://tubitv.com/")))
    }

    @Test
    fun streamingOrderHidesPresentationIdsAndMovesWithinBounds() {
        val entries = listOf(entry("official-nhk", "https://nhk.example/"), entry("b", "https://b.example/"), entry("a", "https://a.example/"), entry("c", "https://c.example/"))
        assertEquals(listOf("c", "b", "a"), StreamingRules.ordered(entries, listOf("b"), setOf("c"), false).map { it.id })
        assertEquals(listOf("c"), StreamingRules.ordered(entries, emptyList(), setOf("c", "official-nhk"), true).map { it.id })
        assertEquals(listOf("c", "a", "b"), StreamingRules.move(listOf("a", "b", "c", "a"), "c", -5))
        assertEquals(listOf("a", "b"), StreamingRules.move(listOf("a", "b"), "z", 1))
    }

    @Test
    fun homeSearchKeepsOnlyTheBestRankedHitsUpToEight() {
        val channels = (1..10).map { Channel("n$it", "News", "https://n$it.example/") } + Channel("live", "News Live", "https://live.example/")
        val found = HomeSearch.find("news", channels, emptyList(), listOf(HomeApp("x", "Other", "News / Official", emptyList(), "https://x.example/")))
        assertEquals(8 to 11, found.hits.size to found.total)
        assertEquals(0, HomeSearch.find("n", channels, emptyList(), emptyList()).total)
    }
}
