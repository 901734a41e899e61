package family.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class HlsDateTimeRulesTest {
    @Test
    fun rewritesOnlyValidLegacyDatesOnThePublisherHost() {
        val playlist = "#EXTM3U\n#EXT-X-PROGRAM-DATE-TIME:3/7/2024T10:00:00Z\n#EXT-X-PROGRAM-DATE-TIME:2/30/2024T10:00:00Z\nseg.ts"
        assertEquals(
            "#EXTM3U\n#EXT-X-PROGRAM-DATE-TIME:2024-03-07T10:00:00Z\n#EXT-X-PROGRAM-DATE-TIME:2/30/2024T10:00:00Z\nseg.ts",
            HlsDateTimeRules.normalize("30A-TV.com", playlist),
        )
        assertEquals(playlist, HlsDateTimeRules.normalize("example.com", playlist))
    }
}
