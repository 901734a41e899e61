package family.tv

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.radio.RadioDirectory

@RunWith(RobolectricTestRunner::class)
class RadioDirectoryTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = RadioDirectory.start()
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun dialPageIsCachedForItsFilterForADay() {
        val tennessee = RadioFilter("US", "Tennessee", countryChosen = true)
        val page = RadioRepository().page(tennessee, 0)
        val prefs = context.getSharedPreferences("radio-test", 0)
        val store = RadioStore(prefs)
        store.cache(tennessee, page.stations)
        assertEquals(null, store.cached(tennessee.copy(genre = "Jazz")))
        prefs.edit().putLong("radio.cache.at", System.currentTimeMillis() - 23 * 3_600_000L).commit()
        assertEquals(page.stations, store.cached(tennessee))
        prefs.edit().putLong("radio.cache.at", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        assertEquals(null, store.cached(tennessee))
    }
}
