/*
 * Drives SongCollector as a player listener would. A media item transition sets the station, then
 * ICY and ID3 metadata arrive through onMetadata, and onMetadataSeen reports each new song
 * fingerprint with the station id.
 */
package family.tv.musicvision

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SongCollectorTest {
    @After fun close() = SongLibraryDb.forget()

    private fun icy(title: String) = Metadata(IcyInfo(title))

    @Test
    fun radioMetadataIsEvaluatedDedupedAndHandedToTheLibrary() {
        val context = RuntimeEnvironment.getApplication()
        val collector = SongCollector(context)
        val seen = mutableListOf<String>()
        // Records station and fingerprint; the third argument is ignored.
        collector.onMetadataSeen = { station, fingerprint, _ -> seen += "$station:$fingerprint" }
        // The media id rb:rock1 gives station id rock1, and the item title becomes the station
        // name.
        collector.onMediaItemTransition(MediaItem.Builder().setMediaId("rb:rock1")
            .setMediaMetadata(MediaMetadata.Builder().setTitle("Rock FM").build()).build(), 0)

        collector.onMetadata(icy("Soda Stereo - Persiana Americana"))
        // The repeated title is not reported again.
        collector.onMetadata(icy("Soda Stereo - Persiana Americana"))
        // A title without an artist - title pair is not reported.
        collector.onMetadata(icy("Advertisement"))
        // The key-value ICY form and the ID3 TIT2/TPE1 frames name the same song, so they give one
        // fingerprint, reported once.
        collector.onMetadata(icy("""title="Crimen",artist="Gustavo Cerati",song_spot="T""""))
        collector.onMetadata(Metadata(TextInformationFrame("TIT2", listOf("Crimen")), TextInformationFrame("TPE1", listOf("Gustavo Cerati"))))
        // Fingerprints are lowercase artist|title.
        assertEquals(listOf("rock1:soda stereo|persiana americana", "rock1:gustavo cerati|crimen"), seen)
        assertEquals("Rock FM" to "rock1", collector.snapshot().stationName to collector.snapshot().currentStationId)

        // The store check fails on an emptied column (RadioJobsTest's Smart DJ test): no play is kept.
        Thread.sleep(500)
        // Waits for work off the main thread, then runs what it posted to the main looper before
        // the store is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, SongLibraryDb.get(context).historyCount())
        assertNull(collector.lastAccepted)
        collector.release()
    }
}
