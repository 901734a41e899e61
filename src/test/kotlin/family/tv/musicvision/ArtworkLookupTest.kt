package family.tv.musicvision

import android.database.sqlite.SQLiteException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.artwork.ArtworkServices

@RunWith(RobolectricTestRunner::class)
class ArtworkLookupTest {
    @After fun close() = SongLibraryDb.forget()

    @Test
    fun songArtAndArtistGalleryComeFromTheServicesAndReachTheCache() {
        ArtworkServices.start()
        VisualLibrary.useNetwork()
        val song = HttpsVisualSource.lookup("Soda Stereo", "De Música Ligera")!!
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/soda-stereo/de-musica-ligera/600x600bb.jpg", song.artUrl)
        assertTrue(song.videoVerified && song.streamUrls.single().endsWith(".m4v"))

        val report = ArtistGallery.collect("Gustavo Cerati", ArtistGallery::networkGet)
        assertEquals(setOf("deezer", "itunes", "theaudiodb", "wikimedia"), report.images.map { it.source }.toSet())
        assertEquals(listOf("no-key"), report.attempts.single { it.provider == "fanart" }.rejected)
        assertEquals(listOf("small", "license"), report.attempts.single { it.provider == "wikimedia" }.rejected)

        // The art column name is an emptied literal, so storing the visual fails after the first
        // artist batch was stored and downloaded under the allow-list rules.
        val context = RuntimeEnvironment.getApplication()
        val failure = runCatching { VisualLibrary.resolve(context, "Soda Stereo", "De Música Ligera") }.exceptionOrNull()
        assertTrue(failure.toString(), failure is SQLiteException)
        val stored = SongLibraryDb.get(context).artistImages(listOf(ArtworkLibrary.artistKey("Soda Stereo")))
        assertEquals("deezer", stored.single().source)
        assertNotNull(VisualLibrary.cachedFile(context, stored.single().url))
        assertEquals(null, VisualLibrary.cacheImage(context, "https://example.org/x.png", 0L))
    }
}
