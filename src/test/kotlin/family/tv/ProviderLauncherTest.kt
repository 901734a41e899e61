package family.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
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
    fun findsThePhoneAppAndReportsWhatCannotOpen() {
        val pluto = entry("official-pluto", "https://pluto.tv/")
        val main = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tv.pluto.android"; name = "tv.pluto.android.Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.pluto.android"), main)
        // Off television the regular launcher counts.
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
}
