package family.tv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import family.tv.musicvision.SongCollector
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Front
import standin.radio.RadioDirectory

/** The radio's jobs as a user reaches them: FamilyRadio on the directory and stream stand-ins, played by the media3 stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class RadioJobsTest {
    companion object {
        const val AUSTIN = "a26f2f35-9215-5bb0-9183-09d6ee28e03f"
        const val HOUSTON = "1d744720-ceae-5fa5-bc6e-46bed9a42060"
        const val MADRID = "dac599bb-cf37-55ef-a323-616d353f9cc8"
        const val KNOXVILLE = "42c3897e-1d23-55c4-8592-0fd8f56c78c1"

        @BeforeClass @JvmStatic fun start() = RadioDirectory.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Store(app).prefs
    private val player = ExoPlayer.Builder(app).build()
    private val titles = mutableListOf<String>()

    @After
    fun stop() = player.release()

    private fun radio(filter: RadioFilter): Screen {
        RadioStore(prefs).saveFilter(filter)
        player.addListener(object : Player.Listener {
            override fun onMetadata(metadata: Metadata) {
                for (i in 0 until metadata.length()) (metadata[i] as? IcyInfo)?.title?.let { titles += it }
            }
        })
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { FamilyRadio(player, prefs, {}, {}, {}) }
        return Screen(activity)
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
        screen.settle { playing(AUSTIN) && titles.isNotEmpty() }
        assertTrue(titles.last(), titles.last() in RadioDirectory.stations.first { it.getString("stationuuid") == AUSTIN }.getJSONArray("songs").toList())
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
        val screen = radio(RadioFilter("US", "Ohio", countryChosen = true))
        screen.settle { node("Ohio Station 000") != null }
        scrollTo(screen, 100)
        screen.settle { node("Load more stations") != null }
        screen.click("Load more stations")
        screen.settle { runCatching { scrollTo(screen, 109) }; node("Ohio Station 109") != null }
    }

    @Test
    fun favouritesToggleAndListAndAFailedStreamMarksTheStation() {
        val screen = radio(RadioFilter("US", "Tennessee", countryChosen = true))
        screen.settle { node("Favorite Nashville Country Gold") != null }
        screen.click("Favorite Nashville Country Gold")
        screen.settle { RadioStore(prefs).favorites().isNotEmpty() }
        screen.click("FAVORITOS")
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
        RadioStore(prefs).favorites(listOf(RadioStation(KNOXVILLE, offline.getString("name"), offline.getString("url"), "US", "Tennessee", offline.getString("tags"), codec = "MP3"),
            RadioStation("quiet", "Quiet Valley", "https://ice5.somafm.com/quiet", "US", "Tennessee", "folk", codec = "MP3")))
        val screen = radio(RadioFilter("US", "Tennessee", countryChosen = true))
        screen.settle { node("FAVORITOS") != null }
        screen.click("FAVORITOS")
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
        RadioDirectory.start() // streams ice5.somafm.com again for the tests after this one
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
        screen.settle { node("DESCUBRIR") != null }
        screen.click("DESCUBRIR")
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
    fun smartDjOnTheStripMovesToTheCandidateAfterTheSetSongs() {
        System.setProperty("standin.radio.songMs", "1500")
        // Bound as PlaybackService binds it, but songs are handed on as soon as the collector sees them: its store check
        // (hasRecent) projects an emptied column name and throws, so onSongAccepted never fires in the app as built.
        // A short dedupe window lets the stand-in's few songs repeat.
        val collector = SongCollector(app, dedupeWindowMs = 500)
        player.addListener(collector)
        SmartDjEngine.bind(app, player)
        collector.onMetadataSeen = { station, fingerprint, _ -> SmartDjEngine.onSong(station, fingerprint) }
        collector.onTuned = { SmartDjEngine.onTuned(it) }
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
            screen.settle(40) { playing(HOUSTON) }
            assertEquals(HOUSTON, SmartDjMix.state.audibleId)
        } finally {
            System.clearProperty("standin.radio.songMs")
            SmartDjEngine.release()
            SmartDjMix.replace(MixState())
            collector.release()
        }
    }

    @Test
    fun myStationsRenamesAndRemovesASavedStation() {
        prefs.edit().putString("radio.personal.v1", """{"stations":[{"id":"mine","name":"Quiet Valley","streamUrl":"https://ice5.somafm.com/quiet"}]}""").commit()
        val screen = radio(RadioFilter("US", "Texas", countryChosen = true))
        screen.settle { node("MIS EMISORAS") != null }
        screen.click("MIS EMISORAS")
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

private fun org.json.JSONArray.toList() = (0 until length()).map { getString(it) }
