package family.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptionsTest {
    @Test
    fun preferencePicksTheClosestTrack() {
        val en = CaptionOption("en", "English", 0, 0, selected = true)
        val es = CaptionOption("es-ES", "Español", 0, 1)
        assertEquals(es, ViewingRules.caption(listOf(en, es), CaptionPreference(true, "es-MX")))
        assertEquals(en, ViewingRules.caption(listOf(es, en), CaptionPreference(true, "fr")))
        assertNull(ViewingRules.caption(listOf(en, es), CaptionPreference(false, "en")))
    }
}
