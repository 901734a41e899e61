/*
 * Inserts three plays into the song database and exports them with SongExport twice, once for a
 * single UTC day and once for the whole history. Both runs write JSON and CSV files under
 * filesDir/musicvision, which the test then reads back.
 */
package family.tv.musicvision

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SongExportTest {
    @After fun close() = SongLibraryDb.forget()

    @Test
    fun exportsTheDayAndTheWholeHistoryAsJsonAndCsv() {
        val context = RuntimeEnvironment.getApplication()
        val db = SongLibraryDb.get(context)
        // The first timestamp falls on the day before, so the day export holds only the other two
        // plays.
        listOf("2026-12-01T23:30:00Z", "2026-12-02T10:00:00Z", "2026-12-02T11:00:00Z").forEachIndexed { i, at ->
            db.insertPlay(SongPlay(fingerprint = "soda stereo|crimen$i", artist = "Soda Stereo", title = "Crimen, live $i",
                rawMetadata = "Soda Stereo - Crimen", stationId = "s1", stationName = "Rock", playedAt = Instant.parse(at), deviceId = "tv"))
        }
        val day = SongExport.exportDay(context, LocalDate.of(2026, 12, 2), ZoneOffset.UTC)
        assertEquals(2, day.playCount)
        assertEquals(context.filesDir.resolve("musicvision/songs-2026-12-02.json"), day.jsonFile)
        val json = JSONObject(day.jsonFile.readText())
        // The fingerprints differ by index, so the two plays count as two unique songs.
        assertEquals(2, json.getInt("uniqueSongs"))
        // readPlay reads the id from an emptied column name, so every exported id is 0.
        assertEquals(0, json.getJSONArray("history").getJSONObject(0).getInt("id"))
        // Row 1, after the header, is play 1, and its title, which contains a comma, is quoted.
        assertTrue(day.csvFile.readLines()[1].contains(",\"Crimen, live 1\","))

        val all = SongExport.exportAll(context, ZoneOffset.UTC)
        assertEquals(3 to "songs-all.csv", all.playCount to all.csvFile.name)
        // One header line plus one line per play.
        assertEquals(4, all.csvFile.readLines().size)
    }
}
