package family.tv

import android.app.UiModeManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.provider.Settings
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import family.tv.brave.BraveAudioStore
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.host.Device
import standin.host.LiveStreams

/** The jobs of the start issue, each through MainActivity as the program joins it, on the start host's device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MainActivityJobsTest {
    private val fox = "universal-fox-weather-us"
    private val beach = "30a-tv-beach"
    private val prefs get() = Store(RuntimeEnvironment.getApplication()).prefs
    private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    /** Directory evidence as fresh as the day's bundled build would carry it. */
    private fun verified(vararg ids: String) = ids.forEach { prefs.edit().putString("health:$it", """{"httpStatus":200,"format":"HLS_MASTER","checkedAt":"","playableAt":"${Instant.now()}"}""").commit() }

    private fun launch(): Device {
        LiveStreams.start()
        // A TV, as on the start host: Robolectric's UiModeManager reports a normal device unless told.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
        return Device(controller).apply { advance(500) }
    }

    private fun Device.app() = activity as MainActivity
    private fun Device.channel(id: String) = Catalog.load(activity).first { it.id == id }
    private fun Device.playing() = app().player?.currentMediaItem?.mediaId

    @After fun close() = launched.forEach { it.pause().stop().destroy() }

    @Test
    fun startBuildsTheCatalogSchedulesChecksConnectsAndRestoresTheLastChannel() {
        verified(fox)
        prefs.edit().putBoolean("auto", true).putString("last", fox).commit()
        val device = launch()
        val job = device.activity.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(101 to ChannelHealthJob::class.java.name, job.id to job.service.className)
        assertEquals("live" to fox, device.app().page to device.playing())
        assertTrue(prefs.getString("health:$beach", "")!!.contains("UNKNOWN"))
    }

    @Test
    fun liveGuideTunesRemembersAndRefusesExcludedProgramming() {
        verified(fox, beach)
        Store(RuntimeEnvironment.getApplication()).savePrograms(listOf(Program("30ATV.us", "Santa Misa", Instant.now().minusSeconds(600), Instant.now().plusSeconds(600))))
        val device = launch()
        device.app().openGuideChannel(device.channel(fox)); device.advance(500)
        assertEquals(fox, device.playing())
        assertEquals(fox, prefs.getString("last", ""))
        device.app().openGuideChannel(device.channel(beach)); device.advance(200)
        assertEquals(fox, device.playing())
    }

    @Test
    fun fullscreenZapsOnChannelKeysShowsTheOverlayAndFollowsCaptions() {
        verified(fox, beach)
        launch().run { app().openGuideChannel(channel(beach)); advance(500) }
        launched.removeAt(0).pause().stop().destroy()
        val device = launch() // reopened with the channel loaded: straight back to fullscreen
        assertTrue(device.app().viewer.fullscreen)
        device.press(KeyEvent.KEYCODE_CHANNEL_UP); device.advance(500)
        assertEquals(fox, device.playing())
        device.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(device.app().viewer.overlay)
        // FOX offers English captions: chosen in the CC dialog, the player turns its text track on.
        Screen(device.app()).run { click("CC OFF"); click("English (en)") }; device.advance(200)
        val evidence = device.app().viewingEvidence()
        assertEquals(listOf(true, "en", false), listOf(evidence.getBoolean("captionEnabled"), evidence.getString("captionLanguage"), evidence.getBoolean("textDisabled")))
    }

    @Test
    fun routesLaunchTheOfficialAppOrOfferTheSourcesAndPagesOpenTheirSite() {
        val device = launch()
        device.app().openGuideChannel(TvDirectory.load(device.activity).first { it.id == "pluto-news-now" }.channel()); device.settle()
        assertTrue(device.intents.isEmpty() && device.app().viewingEvidence().getString("externalChannelId") == "pluto-news-now")
        device.install("tv.pluto.android")
        device.app().openGuideChannel(TvDirectory.load(device.activity).first { it.id == "pluto-news-now" }.channel()); device.settle()
        assertEquals("tv.pluto.android" to "https://pluto.tv/us/watch/live-tv/news-now", device.intents.last().`package` to device.intents.last().dataString)
        val screen = Screen(device.app())
        device.app().page = "catalog"; device.settle()
        screen.click("Official")
        assertTrue(screen.has("USA · English · Pluto TV"))
        screen.click("Discover more TV/streaming"); screen.click("Official site")
        device.app().page = "streaming"; device.settle()
        screen.click("Open official site"); device.settle()
        assertEquals(listOf("https://www.foxweather.com/live", "https://www.skylinewebcams.com/en/webcam/belgium/liege/wallonia-bridge.html"), device.intents.drop(1).map { it.dataString })
    }

    @Test
    fun streamingPageOrdersFavouritesFiltersAndInstallsOpensAndRemovesProviderApps() {
        prefs.edit().putStringSet("streaming.favorites", setOf("official-hulu", "official-nasa")).putString("streaming.order", "official-nasa|official-hulu").commit()
        val device = launch()
        device.install("com.tubitv")
        device.app().page = "streaming"; device.settle()
        val screen = Screen(device.app())
        fun names() = screen.nodes().flatMap(screen::labels).filter { it in listOf("Belgium", "Hulu", "NASA+", "News Now", "Tubi") }
        screen.settle { !has("Checking app…") }
        assertEquals(listOf("NASA+", "Hulu", "Belgium"), names()) // the rows on screen
        screen.click("★ Favorites"); screen.click("Move Hulu up")
        assertEquals(listOf("Hulu", "NASA+"), names())
        assertEquals("official-hulu|official-nasa|snt-belgium-webcam|pluto-news-now|official-tubi", prefs.getString("streaming.order", ""))
        screen.click("All providers"); screen.type("Filter providers", "hul"); screen.click("Install app"); device.settle()
        screen.type("Filter providers", "tub"); screen.click("Favorite Tubi")
        assertEquals(setOf("official-hulu", "official-nasa", "official-tubi"), prefs.getStringSet("streaming.favorites", null))
        listOf("Open app", "Website", "Remove app").forEach { screen.click(it); device.settle() }
        assertEquals(
            listOf("VIEW https://play.google.com/store/apps/details?id=com.hulu.livingroomplus", "MAIN com.tubitv", "VIEW https://tubitv.com/", "DELETE package:com.tubitv"),
            device.intents.map { "${it.action!!.substringAfterLast('.')} ${it.dataString ?: it.component?.packageName}" },
        )
    }

    @Test
    fun braveSoundConsentArmsAndOpensAccessibilitySettingsAndStopDisarms() {
        val device = launch()
        device.app().page = "settings"; device.settle()
        val screen = Screen(device.app())
        screen.nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!.invoke(6); device.settle()
        assertEquals("Accessibility permission: not granted", screen.text("brave-audio-permission"))
        screen.click("brave-audio-switch"); screen.click("brave-audio-accept"); device.settle()
        assertTrue(BraveAudioStore.armed(device.app()))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, device.intents.single().action)
        screen.click("brave-audio-stop")
        assertFalse(BraveAudioStore.armed(device.app()))
    }

    @Test
    fun homeAppTilesOpenTheTvAppThenThePhoneAppThenTheWebsite() {
        val device = launch()
        device.install("com.netflix.ninja")
        // Hulu's second package answers only the normal launcher.
        val hulu = ComponentName("com.hulu.plus", "com.hulu.plus.Main")
        shadowOf(device.activity.packageManager).run { addActivityIfNotPresent(hulu); addIntentFilterForActivity(hulu, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) }
        val screen = Screen(device.app())
        listOf("Netflix", "Hulu", "Disney+").forEach { screen.click(it); device.settle() }
        assertEquals(
            listOf("com.netflix.ninja ${Intent.CATEGORY_LEANBACK_LAUNCHER}", "com.hulu.plus ${Intent.CATEGORY_LAUNCHER}", "null https://www.disneyplus.com/"),
            device.intents.map { "${it.component?.packageName} ${it.categories?.single() ?: it.dataString}" },
        )
    }

    @Test
    fun importsReadTheGuideRefuseThePlaylistAndKeepLibraryFiles() {
        val device = launch()
        val app = device.app()
        val screen = Screen(app)
        val guide = File.createTempFile("guide", ".xml").apply { writeText("""<tv><programme channel="FoxWeather.us" start="20300101100000 +0000" stop="20300101110000 +0000"><title>Forecast</title></programme></tv>""") }
        screen.click("Settings"); screen.click("Import XMLTV guide"); device.settle()
        device.answer(listOf(guide)); device.advance(500)
        assertEquals(listOf("Forecast"), Store(app).programs().map { it.title })
        screen.click("Import playlist"); screen.click("Choose file"); device.settle()
        device.answer(listOf(File.createTempFile("list", ".m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,News\nhttps://a.example/n.m3u8\n") })); device.advance(500)
        assertTrue(screen.hasText("Playlist import failed: This is a playback manifest, not a channel playlist"))
        assertEquals("", prefs.getString("epg.lastError", ""))
        screen.click("OK"); screen.click("My Library"); screen.click("Add videos"); device.settle()
        device.answer(listOf(File.createTempFile("holiday", ".mp4"))); device.advance(300)
        assertEquals(1, Store(app).library().size)
    }

    @Test
    fun homeRadioPaneChannelKeysFocusFullRadioAndJumpToThePlayingStation() {
        val device = launch()
        val screen = Screen(device.app())
        fun focused() = screen.nodes().single { it.config.getOrNull(SemanticsProperties.Focused) == true }
        fun press(vararg codes: Int) = codes.forEach(device::press)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN) // from Family Mix, no station playing
        assertEquals(screen.node("home-station")!!.id, focused().id) // the first row
        repeat(7) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER) // the eighth station plays
        repeat(8) { press(KeyEvent.KEYCODE_DPAD_UP) } // above the list, scrolled back to its first rows
        assertTrue(!screen.has("home-station-playing"))
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue("home-radio-full" in screen.labels(focused()))
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK) // the radio page, then home again
        assertTrue(screen.has("home-station-playing")) // scrolled to the playing row
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertTrue("home-station-playing" in screen.labels(focused()))
    }

    @Test
    fun scheduledRecordingIsListedWithItsBlockedReason() {
        val device = launch()
        val app = device.app()
        Screen(app).run { click("Settings"); click("Record") } // FOX Weather's row
        device.tap(480f, 186f) // the date field
        repeat(10) { device.press(KeyEvent.KEYCODE_DEL) }
        device.type("2030-01-01")
        device.tap(570f, 468f) // Save scheduled recording
        assertEquals("dvr", app.page)
        assertTrue(Screen(app).hasText("1 scheduled"))
        assertEquals("BLOCKED_PERMISSION", Store(app).recordings().single().status)
    }

    @Test
    fun settingsAppsAndRemoteBackReachEveryPage() {
        val device = launch()
        val app = device.app()
        val screen = Screen(app)
        screen.click("Apps")
        assertTrue(screen.has("News Now · Pluto TV"))
        screen.click("Settings")
        assertTrue(screen.has("1  FOX Weather"))
        screen.click("My Library")
        assertTrue(screen.has("No videos in your library."))
        screen.click("Live TV")
        device.press(KeyEvent.KEYCODE_BACK)
        assertEquals("home", app.page)
    }

    @Test
    fun playbackServiceWritesErrorsAndTheHealthJobWritesChecks() {
        verified(beach)
        val device = launch()
        standin.Front.route("30a-tv.com") { it.sendResponseHeaders(404, -1); it.close() }
        device.app().openGuideChannel(device.channel(beach)); device.advance(1000)
        assertTrue(Catalog.health(prefs, beach).error.startsWith("ERROR_CODE_IO"))
        device.runJobs()
        assertTrue(Catalog.health(prefs, beach).checkedAt.isNotEmpty())
        assertEquals("Network check inconclusive", Catalog.health(prefs, beach).error)
    }

    @Test
    fun numberDialogRenumbersTheChannel() {
        val device = launch()
        device.app().page = "settings"; device.settle()
        val screen = Screen(device.app())
        screen.click("Number") // FOX Weather's row
        screen.nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("42")); device.settle()
        screen.click("Save")
        assertTrue(screen.has("42  FOX Weather"))
    }

    @Test
    fun epgAssignmentShowsTheBoundGuideIdsProgramme() {
        verified(fox)
        Store(RuntimeEnvironment.getApplication()).savePrograms(listOf(Program("Custom.fox", "Morning Radar", Instant.now().minusSeconds(600), Instant.now().plusSeconds(600))))
        val device = launch()
        device.app().page = "settings"; device.settle()
        val screen = Screen(device.app())
        screen.click("EPG") // FOX Weather's row
        screen.type("Ссылка на передачу в гиде или id канала", "Custom.fox")
        screen.click("Сохранить")
        device.app().page = "live"; device.settle()
        assertTrue(screen.has("Morning Radar"))
    }

    @Test
    fun familyMixOpensThePlaylistInTheFirstInstalledSpotify() {
        val device = launch()
        device.app().page = "apps"; device.settle()
        device.install("com.spotify.tv.android")
        Screen(device.app()).click("Family Mix"); device.settle()
        assertEquals("com.spotify.tv.android" to FamilyMix.playlist, device.intents.last().`package` to device.intents.last().dataString)
        device.install("com.spotify.music")
        Screen(device.app()).click("Family Mix"); device.settle()
        assertEquals("com.spotify.music", device.intents.last().`package`)
    }

    @Test
    fun piaVpnButtonTellsItIsMissingThenLaunchesTheInstalledApp() {
        val device = launch()
        val screen = Screen(device.app())
        screen.click("VPN OFF"); device.settle()
        assertTrue(screen.has("PIA VPN is not available on this device. Install it from Google Play."))
        screen.click("OK")
        device.install("com.privateinternetaccess.android")
        screen.click("VPN OFF"); device.settle()
        assertEquals("com.privateinternetaccess.android ${Intent.CATEGORY_LEANBACK_LAUNCHER}", device.intents.last().let { "${it.component?.packageName} ${it.categories?.single()}" })
    }

    @Test
    fun audioTrackChosenInTheDialogIsThePlayersAudio() {
        verified(fox)
        val device = launch()
        device.app().openGuideChannel(device.channel(fox)); device.advance(1000)
        Screen(device.app()).run { click("More"); click("Audio") }
        device.settle()
        device.choose("Español"); device.advance(300)
        val audio = device.app().player!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group -> (0 until group.length).filter(group::isTrackSelected).map { group.getTrackFormat(it).language } }
        assertEquals(listOf("es"), audio)
        assertTrue(device.dialog == null)
    }
}
