/*
 * Loads the bundled sample catalog through UnifiedCatalogSource, adds an artist with two photos
 * and a song with two videos, and writes the result as the cache. The next load reads it back, and
 * it feeds a PlaybackQueue through CatalogMedia.tracks and a PhotoDeck for that artist.
 */
package family.tv.musicvision

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnifiedCatalogTest {
    @Test
    fun bundledSampleThenCacheFeedTheQueueAndThePhotoDeck() {
        val context = RuntimeEnvironment.getApplication()
        val sample = UnifiedCatalog.parse(UnifiedCatalogSource.load(context)!!)!!

        val video = { id: String, path: String -> JSONObject().put("id", id).put("path", path).put("availability", "ready") }
        val catalog = JSONObject(sample.toString())
            .put("artists", JSONArray().put(JSONObject().put("id", "a1").put("name", "Soda Stereo")
                .put("photos", JSONArray().put(video("p1", "photos/1.jpg")).put(video("p2", "photos/2.jpg")))))
            .put("songs", JSONArray().put(JSONObject().put("artistId", "a1").put("title", "Crimen")
                .put("videos", JSONArray().put(video("v1", "videos/crimen.mp4")).put(video("v2", "D:/crimen.mp4")))))
        // The write is refused while one video path is a drive-letter path; with that video
        // removed, the same catalog is accepted.
        assertFalse(UnifiedCatalogSource.writeCache(context, catalog.toString()))
        catalog.getJSONArray("songs").getJSONObject(0).getJSONArray("videos").remove(1)
        assertTrue(UnifiedCatalogSource.writeCache(context, catalog.toString()))

        val root = UnifiedCatalog.parse(UnifiedCatalogSource.load(context)!!)!!
        // A manual next in LIBRARY mode yields the ready video v1, with the artist name joined in
        // through artistId.
        val step = PlaybackQueue(CatalogMedia.tracks(root)).next(QueueMode.LIBRARY, manual = true)
        assertEquals("v1" to "Soda Stereo", step.video?.videoId to step.video?.artist)
        val deck = PhotoDeck(root, "a1")
        // nextReady hands out the artist's photos in catalog order.
        assertEquals(listOf("p1", "p2"), listOf(deck.nextReady()?.id, deck.nextReady()?.id))
    }
}
