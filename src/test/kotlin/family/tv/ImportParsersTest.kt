package family.tv

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportParsersTest {
    @Test
    fun xmltvProgrammesAreSortedAndBadOnesSkipped() {
        val xml = """<tv>
            <programme channel="fox" start="20240307120000 +0000" stop="20240307130000 +0000"><title>Noon</title></programme>
            <programme channel="fox" start="20240307100000 +0000" stop="20240307110000 +0000"></programme>
            <programme channel="fox" start="20240307150000 +0000" stop="20240307140000 +0000"><title>Backwards</title></programme>
            <programme channel="fox" start="soon" stop="later"><title>Unreadable</title></programme>
        </tv>"""
        assertEquals(
            listOf(
                Program("fox", "Schedule unavailable", Instant.parse("2024-03-07T10:00:00Z"), Instant.parse("2024-03-07T11:00:00Z")),
                Program("fox", "Noon", Instant.parse("2024-03-07T12:00:00Z"), Instant.parse("2024-03-07T13:00:00Z")),
            ),
            EpgImport.parse(xml),
        )
        assertThrows(IllegalArgumentException::class.java) { EpgImport.parse("<!DOCTYPE tv [<!ENTITY x \"y\">]><tv/>") }
    }

    @Test
    fun oversizedPlaylistsAreRefused() {
        assertEquals("Playlist too large (4 MB maximum)", assertThrows(IllegalArgumentException::class.java) { M3u.parse("#".repeat(4_000_001)) }.message)
    }
}
