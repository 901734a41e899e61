package family.tv

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    fun dialPageComesFromTheDirectoryAndIsCachedForADay() {
        val tennessee = RadioFilter("US", "Tennessee", countryChosen = true)
        val page = RadioRepository().page(tennessee, 0)
        // Broken stations are hidden, the rest come by votes.
        assertEquals(listOf("Nashville Country Gold", "Memphis Blues Line"), page.stations.map { it.name })
        assertEquals(100, page.nextOffset)
        val store = RadioStore(context.getSharedPreferences("radio-test", 0))
        store.cache(tennessee, page.stations)
        assertEquals(page.stations, store.cached(tennessee))
        assertEquals(null, store.cached(tennessee.copy(genre = "Jazz")))
    }

    @Test
    fun genreAndWorldwideSearchesFilterAndDropExcludedTags() {
        assertEquals(listOf("Nashville Country Gold"), RadioRepository().page(RadioFilter(genre = "Country"), 0).stations.map { it.name })
        val texas = RadioRepository().searchWorldwide(WorldwideQuery(country = "United States", state = "Texas"))
        // The trap-only station is answered by the directory but refused by RadioRules.curated.
        assertEquals(listOf("Austin Classic Rock", "Houston Jazz Nights"), texas.stations.map { it.name })
    }

    @Test
    fun logoLookupFindsTheDirectoryFaviconByUuid() {
        val station = RadioRepository().page(RadioFilter("GB", countryChosen = true), 0).stations.single()
        val logo = StationLogoDirectory.next(context, station.id, station.name, "GB", station.url, "", emptySet())
        assertTrue(logo, logo.endsWith("/logo/${station.id}.png"))
    }
}
