package family.tv.musicvision

import android.net.Uri
import family.tv.Store
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogImportTest {
    private fun video(id: String, url: String, mode: String = "LINK_ONLY", type: String = "Live") = JSONObject()
        .put("id", id).put("artist", "Soda Stereo").put("title", "Crimen").put("sourceUrl", url)
        .put("playbackMode", mode).put("videoType", type)

    private fun catalog(vararg videos: JSONObject) = JSONObject().put("schemaVersion", 1).put("videos", JSONArray(videos))

    @Test
    fun pickedCatalogBecomesThePrivateCopyAndSeedsShuffle() {
        val context = RuntimeEnvironment.getApplication()
        val picked = File(context.cacheDir, "picked.json")
        picked.writeText(catalog(video("a", "https://www.youtube.com/watch?v=a"), video("b", "ftp://x/y")).toString())
        assertEquals("Catalog saved privately. 1 links. Nothing was written to the selected folder.",
            CatalogStore.importDocument(context, Uri.fromFile(picked)))
        picked.writeText("{}")
        assertEquals("Catalog was not imported. The previous catalog is unchanged.", CatalogStore.importDocument(context, Uri.fromFile(picked)))
        assertEquals(listOf("a"), CatalogStore.read(context)!!.videos.map { it.id })
        val prefs = CatalogPreferences.load(Store(context).prefs, CatalogShufflePreferences(emptyList(), emptyList(), false, false))
        assertEquals(listOf("Classic Rock", "Hard Rock", "Blues"), prefs.genres)
    }

    @Test
    fun parseRejectsBadRowsAndSchemas() {
        val parsed = CatalogJson.parse(catalog(
            video("a", "https://v.test/a"), video("a", "https://v.test/a2"), video("", "https://v.test/x"),
            video("c", "https://v.test/c", mode = "STREAM"), video("d", "https://v.test/d", type = ""),
        ).put("collections", JSONObject().put("genres", JSONArray().put(JSONObject().put("name", "Rock").put("videoIds", JSONArray(listOf("a", "zz"))))))
            .toString()) as CatalogParse.Ready
        assertEquals(listOf("DUPLICATE_ID:a", "MISSING_ID", "UNSUPPORTED_MODE:c", "MISSING_TYPE:d", "UNKNOWN_COLLECTION_ID:zz"), parsed.library.rejected)
        assertEquals(listOf("a"), parsed.library.collections.single().videoIds)
        assertEquals("incompatible-schema", (CatalogJson.parse("""{"schemaVersion":2,"videos":[]}""") as CatalogParse.Rejected).reason)
        assertEquals("no-valid-videos", (CatalogJson.parse(catalog(video("x", "/local/x")).toString()) as CatalogParse.Rejected).reason)
    }
}
