package family.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Front
import standin.host.LiveStreams
import standin.radio.RadioDirectory

/** The radio's jobs as a user reaches them: FamilyRadio in MainActivity on the directory and stream stand-ins, played by PlaybackService. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class RadioJobsTest {
    companion object {
        const val AUSTIN = "a26f2f35-9215-5bb0-9183-09d6ee28e03f"
        const val HOUSTON = "1d744720-ceae-5fa5-bc6e-46bed9a42060"
        const val MADRID = "dac599bb-cf37-55ef-a323-616d353f9cc8"
        const val KNOXVILLE = "42c3897e-1d23-55c4-8592-0fd8f56c78c1"

        @BeforeClass @JvmStatic fun start() { RadioDirectory.start(); LiveStreams.start() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Store(app).prefs
    private var main: ActivityController<MainActivity>? = null
    private val player get() = main!!.get().player!!

    @After
    fun stop() { main?.run { get().player?.stop(); pause().stop().destroy() } }

    /** Opens the radio from the home screen, played by the PlaybackService controller as the app joins it. */
    private fun radio(filter: RadioFilter): Screen {
        RadioStore(prefs).saveFilter(filter)
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get())
        screen.settle { main!!.get().player != null && node("RADIO") != null }
        screen.click("RADIO")
        return screen
    }

    private fun scrollTo(screen: Screen, index: Int) = screen.nodes().first { SemanticsActions.ScrollToIndex in it.config }
        .config[SemanticsActions.ScrollToIndex].action!!.invoke(index)

    private fun playing(id: String) = player.currentMediaItem?.mediaId == "rb:$id" && player.isPlaying

    @Test
    fun dialListsByPlaceAndGenrePlaysStepsAndStops() {
        val screen = radio(RadioFilter("US", "Tennessee", countryChosen = true))
        screen.settle { node("Nashville Country Gold") != null && node("Memphis Blues Line") != null }
        screen.click("State: Tennessee")
        screen.settle { node("Texas") != null }
        screen.click("Texas")
        // The trap-only station is answered by the directory and left off the dial.
        screen.settle { node("Austin Classic Rock") != null && node("Houston Jazz Nights") != null && node("Nashville Country Gold") == null }
        assertEquals(null, screen.node("Dallas Trap Only"))

        screen.click("Austin Classic Rock")
        screen.settle { playing(AUSTIN) }
        assertTrue(prefs.getString("radio.last", "")!!.contains(AUSTIN))
        screen.click("CH +")
        screen.settle { playing(HOUSTON) }
        screen.click("CH -")
        screen.settle { playing(AUSTIN) }
        screen.click("Stop")
        screen.settle { player.playbackState == Player.STATE_IDLE }

        screen.click("Genre: All")
        screen.settle { node("Jazz") != null }
        screen.click("Jazz")
        screen.settle { node("Houston Jazz Nights") != null && node("Austin Classic Rock") == null }
        screen.type("Station name", "Houston")
        screen.submit("Station name")
        screen.settle { node("Houston Jazz Nights") != null && node("No stations match these filters.") == null }
        assertEquals("Houston", RadioStore(prefs).filter().name)
    }

    @Test
    fun loadMoreAsksTheDirectoryForTheNextPage() {
        val template = RadioDirectory.stations.first { it.getString("stationuuid") == AUSTIN }
        repeat(110) { n ->
            RadioDirectory.stations += org.json.JSONObject(template.toString()).put("stationuuid", "ohio-$n").put("url_resolved", "https://streams.api.radio-browser.info/stream/ohio-$n")
                .put("name", "Ohio Station %03d".format(n)).put("state", "Ohio").put("votes", 1000 - n)
        }
        try {
            val screen = radio(RadioFilter("US", "Ohio", countryChosen = true))
            screen.settle { node("Ohio Station 000") != null }
            scrollTo(screen, 100)
            screen.settle { node("Load more stations") != null }
            screen.click("Load more stations")
            screen.settle { runCatching { scrollTo(screen, 109) }; node("Ohio Station 109") != null }
        } finally {
            RadioDirectory.stations.removeAll { it.getString("stationuuid").startsWith("ohio-") }
        }
    }

    @Test
    fun favouritesToggleAndList() {
        val screen = radio(RadioFilter("US", "Tennessee", countryChosen = true))
        screen.settle { node("Favorite Nashville Country Gold") != null }
        screen.click("Favorite Nashville Country Gold")
        screen.settle { RadioStore(prefs).favorites().isNotEmpty() }
        screen.click("Favorites")
        screen.settle { node("Nashville Country Gold") != null && node("Memphis Blues Line") == null }
        screen.click("Favorite Nashville Country Gold")
        screen.settle { node("Nashville Country Gold") == null && node("No favorites here yet.") != null }
        assertTrue(RadioStore(prefs).favorites().isEmpty())
    }

    @Test
    fun aStreamThatFailsOrNeverAnswersMarksTheStationUnavailable() {
        // The directory hides the offline station; a favourite saved before it went down still lists it.
        val offline = RadioDirectory.stations.first { it.getString("stationuuid") == KNOXVILLE }
        // A stream host that takes the request and never answers.
        Front.route("ice5.somafm.com") {}
        try {
            RadioStore(prefs).favorites(listOf(RadioStation(KNOXVILLE, offline.getString("name"), offline.getString("url"), "US", "Tennessee", offline.getString("tags"), codec = "MP3"),
                RadioStation("quiet", "Quiet Valley", "https://ice5.somafm.com/quiet", "US", "Tennessee", "folk", codec = "MP3")))
            val screen = radio(RadioFilter("US", "Tennessee", countryChosen = true))
            screen.settle { node("Favorites") != null }
            screen.click("Favorites")
            screen.settle { node("Knoxville Oldies (offline)") != null }
            screen.click("Knoxville Oldies (offline)")
            screen.settle { node("Knoxville Oldies (offline) · Station unavailable. Try SEEK or choose another station.") != null }
            assertNotNull(screen.node("Unavailable · US Tennessee · oldies"))
            // Twenty seconds of buffering stop the station.
            screen.click("Quiet Valley")
            screen.settle { node("Quiet Valley · BUFFERING") != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            screen.settle { node("Quiet Valley · Connection timed out. Try SEEK or another station.") != null }
            assertEquals(Player.STATE_IDLE, player.playbackState)
            assertNotNull(screen.node("Unavailable · US Tennessee · folk"))
        } finally {
            RadioDirectory.start() // streams ice5.somafm.com again for the tests after this one
        }
    }

    @Test
    fun theLastStationIsRestoredWhenTheRadioOpens() {
        RadioStore(prefs).saveLast(RadioStation(AUSTIN, "Austin Classic Rock", "https://streams.api.radio-browser.info/stream/$AUSTIN", "US", "Texas", "rock", codec = "MP3"))
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("Austin Classic Rock · STOPPED") != null && node("Houston Jazz Nights") != null }
        // Channel up steps on from the restored station.
        screen.click("CH +")
        screen.settle { playing(HOUSTON) }
    }

    @Test
    fun discoverSearchesWorldwideTriesAResultAndRefusesLinks() {
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("Discover") != null }
        screen.click("Discover")
        screen.settle { node("Nombre") != null }
        screen.type("Nombre", "Madrid")
        screen.click("Buscar")
        screen.settle { node("Madrid Rock en Español") != null }
        screen.click("Madrid Rock en Español")
        screen.settle { playing(MADRID) }
        screen.type("https://", "https://radio.example.com/live.mp3")
        screen.click("Try link")
        // lower.contains("") holds for every link, so each one is taken for another app's link.
        screen.settle { node("This link opens another app. Paste the direct stream URL.") != null }
        assertEquals("", prefs.getString("radio.personal.v1", ""))
    }

    @Test
    fun appearancePickerSavesAndTheDialTakesTheModernLayout() {
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("Appearance") != null }
        assertEquals(null, screen.node("Family Radio"))
        screen.click("Appearance")
        screen.settle { node("Theme mode CUSTOM") != null }
        screen.click("Theme mode CUSTOM")
        screen.settle { node("Theme custom AZUL") != null }
        screen.click("Theme custom AZUL")
        scrollTo(screen, 13)
        screen.settle { node("Modern") != null }
        screen.click("Modern")
        screen.settle { node("Large text") != null }
        screen.click("Large text")
        scrollTo(screen, 0)
        screen.settle { node("Close") != null }
        screen.click("Close")
        screen.settle { node("Family Radio") != null }
        assertEquals(RadioAppearance("CUSTOM", "AUTUMN", "AZUL", "MODERN", "LARGE"), RadioAppearanceStore(prefs).load())
    }

    @Test
    fun stationLogoIsTheDirectoryFavicon() {
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        // The logo image carries the station name without the row's click.
        screen.settle {
            nodes().any { "Austin Classic Rock" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && SemanticsActions.OnClick !in it.config }
        }
        assertTrue(StationLogoIndex.read(StationLogoIndex.file(app), AUSTIN).endsWith("/logo/$AUSTIN.png"))
    }

    @Test
    fun smartDjOnTheStripWaitsOnTheStationAsTheAppCountsNoSong() {
        System.setProperty("standin.radio.songMs", "1500")
        try {
            val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
            screen.settle { node("Houston Jazz Nights") != null && node("smart-dj-config") != null }
            screen.click("smart-dj-config")
            screen.settle { node("Full songs per station") != null }
            screen.click("3")
            screen.nodes().filter { SemanticsProperties.ToggleableState in it.config }.take(2)
                .forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
            screen.settle { true }
            screen.click("Save")
            screen.settle { text("smart-dj-status") == SmartDjMix.WAITING_INFO }
            screen.click("smart-dj-toggle")
            screen.settle { node("Smart DJ off") != null }
            screen.click("smart-dj-toggle")
            screen.settle { node("Smart DJ on") != null }
            assertEquals(3, SmartDjMix.state.songsPerStation)
            screen.click("Austin Classic Rock")
            screen.settle { playing(AUSTIN) }
            // PlaybackService hands Smart DJ only stored songs, and the collector's store check (hasRecent) projects an
            // emptied column name and throws: no song counts, so past the set songs the DJ still waits on the station.
            repeat(80) { screen.frames(); Thread.sleep(100) }
            assertEquals(0, SmartDjMix.state.completed)
            assertEquals("Austin Classic Rock · " + SmartDjMix.WAITING_INFO, screen.text("smart-dj-status"))
            assertTrue(playing(AUSTIN))
        } finally {
            System.clearProperty("standin.radio.songMs")
            SmartDjEngine.release()
            SmartDjMix.replace(MixState())
        }
    }

    @Test
    fun theTabBarIsTheTunersAndEachTabOpensItsPage() {
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("Austin Classic Rock") != null }
        TunerNavigation.bar().forEach { (_, label) -> assertNotNull(label, screen.node(label)) }
        assertEquals(null, screen.node("RADIO DIAL"))
        screen.click("Favorites")
        screen.settle { node("No favorites here yet.") != null }
        screen.click("Explore")
        screen.settle { node("Austin Classic Rock") != null }
        screen.click("My Stations")
        screen.settle { node("No saved stations yet.") != null }
        screen.click("Discover")
        screen.settle { node("Nombre") != null }
        screen.click("Player")
        screen.settle { node("Austin Classic Rock") != null }
        screen.click("Home")
        assertEquals("home", main!!.get().page)
        screen.settle { node("RADIO") != null }
        screen.click("RADIO")
        screen.settle { node("Music") != null }
        screen.click("Music")
        screen.settle { node("musicvision-screen") != null }
    }

    @Test
    fun aLocalPhotoIsDrawnBehindTheModernTunerAfterARestartUntilRestored() {
        val sky = Uri.parse("content://photos/sky.png")
        val png = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = java.awt.Color.RED; fillRect(0, 0, 64, 36) } }, "png", out)
        }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(sky) { ByteArrayInputStream(png) }
        RadioAppearanceStore(prefs).save(RadioAppearance(layout = "MODERN"))
        // A point of the hero panel that holds no text: red when the photo shows through.
        fun red() = ImageIO.read(ByteArrayInputStream(ComposeHost.of(main!!.get())!!.render())).getRGB(900, 150) == java.awt.Color.RED.rgb
        fun reopen() = stop().let { radio(RadioFilter("US", "Texas", countryChosen = true)) }
        var screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("Family Radio") != null && !red() }
        screen.click("Appearance")
        scrollTo(screen, 10)
        screen.settle { node("Choose a local photo") != null }
        screen.click("Choose a local photo")
        val picker = shadowOf(main!!.get()).nextStartedActivityForResult
        assertEquals("image/*", picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        shadowOf(main!!.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(sky))
        screen.frames()
        scrollTo(screen, 0)
        screen.settle { node("Close") != null }
        screen.click("Close")
        screen.settle { red() }
        // After a restart the kept photo is read again.
        screen = reopen()
        screen.settle { red() }
        screen.click("Appearance")
        scrollTo(screen, 10)
        screen.settle { node("Restore background") != null }
        screen.click("Restore background")
        scrollTo(screen, 0)
        screen.settle { node("Close") != null }
        screen.click("Close")
        screen.settle { node("Family Radio") != null && !red() }
        assertEquals("", RadioAppearanceStore(prefs).load().photo)
        // A kept photo that no longer reads falls back to the theme and says so.
        RadioAppearanceStore(prefs).save(RadioAppearance(layout = "MODERN", photo = "content://photos/gone.png"))
        reopen().settle { node("Photo unavailable. The default theme is used.") != null }
    }

    @Test
    fun aFaviconTheLogoLibraryBlocksIsNotShown() {
        val favicon = "https://streams.api.radio-browser.info/logo/$AUSTIN.png"
        StationLogoStore.importBytes(StationLogoStore.directory(app), """{"schemaVersion": 1, "stations": [{"id": "$AUSTIN", "blocked": ["$favicon"]}]}""".toByteArray())
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        fun logo(name: String) = screen.nodes().any { name in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && SemanticsActions.OnClick !in it.config }
        screen.settle { logo("Houston Jazz Nights") }
        repeat(20) { screen.frames(); Thread.sleep(50) }
        assertFalse(logo("Austin Classic Rock"))
        assertEquals("", StationLogoIndex.read(StationLogoIndex.file(app), AUSTIN))
    }

    @Test
    fun stateCaliforniaListsTheBundledCaliforniaStations() {
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("State: Texas") != null }
        screen.click("State: Texas")
        screen.settle { node("California") != null }
        screen.click("California")
        screen.settle { node("SomaFM · Indie Pop Rocks!") != null && node("SomaFM · Groove Salad") != null && node("Austin Classic Rock") == null }
    }

    @Test
    fun myStationsRenamesAndRemovesASavedStation() {
        prefs.edit().putString("radio.personal.v1", """{"stations":[{"id":"mine","name":"Quiet Valley","streamUrl":"https://ice5.somafm.com/quiet"}]}""").commit()
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("My Stations") != null }
        screen.click("My Stations")
        screen.settle { node("Editar") != null }
        screen.type("Nombre para guardar", "Valley Folk")
        screen.click("Editar")
        screen.settle { node("Valley Folk") != null }
        assertEquals(listOf("Valley Folk"), PersonalDirectory(prefs.getString("radio.personal.v1", "")!!).stations().map { it.name })
        screen.click("Eliminar"); screen.click("Confirmar eliminacion")
        screen.settle { node("Station removed from My Stations.") != null }
        assertEquals(emptyList<PersonalStation>(), PersonalDirectory(prefs.getString("radio.personal.v1", "")!!).stations())
    }
}
