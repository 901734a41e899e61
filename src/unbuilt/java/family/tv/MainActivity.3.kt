package family.tv

import android.content.ComponentName
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import family.tv.brave.BraveAudioSession
import family.tv.brave.BraveSessionGate
import family.tv.musicvision.HomeVisualPolicy

class MainActivity : ComponentActivity() {
    lateinit var store: Store
    private var tvEntries: List<TvEntry> = emptyList()
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var channelRoutes: List<ChannelRoute> = emptyList()
    private var guideHiddenIds: Set<String> = emptySet()
    private var routesByChannel: Map<String, List<ChannelRoute>> = emptyMap()
    private var tvEntriesById: Map<String, TvEntry> = emptyMap()
    private var guideReturnsToVideo = false
    private var leftDuringBrave = false
    /**
     * Set only when a preview actually paused a playing radio, so ending the preview never starts
     * radio the user had stopped.
     */
    var radioPausedForPreview = false
    private var resumeVideo = false
    private var originalOrientation = 0
    private var guideOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // Reloads routes and the channel list when the stored route data changes.
    private val healthListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "channelRoutes", "usaGuideHidden" -> {
                // Routes and hidden ids are reloaded before channels is rebuilt below, which calls
                // eligibleRoutes for every TV entry.
                channelRoutes = ChannelRouteStore.load(this)
                routesByChannel = channelRoutes.filter(ChannelRouteRules::usable).groupBy { it.channelId }
                guideHiddenIds = UsaGuideRules.loadHidden(this)
                tvEntriesById = tvEntries.associateBy { it.id }
                // distinctBy keeps the first entry per id, so a catalog, built-in or stored
                // channel wins over a TV entry with the same id.
                channels = (Rules.deduplicate(Catalog.load(this) + builtins() + store.channels()).filter(ContentPolicy::allowed) + tvEntries.filter {
                    eligibleRoutes(it.id).isNotEmpty() || TvRules.channelPage(it)
                }.map { it.channel() }).distinctBy { it.id }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt gives 0 for a missing key. On first launch, the current requested
        // orientation is kept.
        originalOrientation = savedInstanceState?.getInt("originalOrientation") ?: requestedOrientation
        guideOrientation = savedInstanceState?.getInt("guideOrientation") ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        store = Store(this)
        tvEntries = TvDirectory.load(this)
        tvEntriesById = tvEntries.associateBy { it.id }
        channelRoutes = ChannelRouteStore.load(this)
        routesByChannel = channelRoutes.filter(ChannelRouteRules::usable).groupBy { it.channelId }
        guideHiddenIds = UsaGuideRules.loadHidden(this)
        Catalog.seed(this, store)
        channels = (Rules.deduplicate(Catalog.load(this) + builtins() + store.channels()).filter(ContentPolicy::allowed) + tvEntries.filter {
            eligibleRoutes(it.id).isNotEmpty() || TvRules.channelPage(it)
        }.map { it.channel() }).distinctBy { it.id }
        // SharedPreferences holds change listeners weakly, so healthListener must stay a field to
        // keep receiving updates.
        store.prefs.registerOnSharedPreferenceChangeListener(healthListener)
        // Health checks are on unless the user turned them off.
        ChannelHealthJob.schedule(this, store.prefs.getBoolean("healthChecks", true))
        programs = store.programs()
        epgBindings = store.epgBindings()
        epgError = store.prefs.getString("epg.lastError", "").orEmpty()
        library = store.library()
        recordings = store.recordings()
        favorites = store.prefs.getStringSet("favorites", emptySet())!!.toSet()
        // Recent ids are stored joined by '|'. Splitting an empty string gives one empty item,
        // which the filter drops.
        recent = store.prefs.getString("recent", "")!!.split('|').filter { it.isNotEmpty() }
        language = store.prefs.getString("language", "all")!!; category = store.prefs.getString("category", "All")!!; country = store.prefs.getString("country", "All")!!; region = store.prefs.getString("region", "All")!!; onlyFavorites = store.prefs.getBoolean("onlyFavorites", false)
        captionPreference = Captions.read(store.prefs)
        savedInstanceState?.run {
            externalGuideId = getString("externalGuideId"); lastRouteId = getString("externalRouteId"); triedRoutes = getStringArrayList("externalTried").orEmpty().toSet()
            query=getString("guideQuery","");  tvCategory=getString("tvCategory","TODOS");page=getString("page","home");guide=getBoolean("guide",true);if(getBoolean("fullscreen"))viewer=viewer.enter(SystemClock.uptimeMillis());guideReturnsToVideo=getBoolean("guideReturn");resumeVideo=getBoolean("resumeVideo")}
        autoLaunch = store.prefs.getBoolean("auto", false)
        browser = store.prefs.getString("browser", "default")!!
        personalCountry = store.prefs.getString("personalCountry", "USA")!!
        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
        // The listener runs on the UI thread through runOnUiThread. Any exception here only sets
        // the status message.
        future.addListener({ runCatching {
            // Radio items carry an "rb:" prefix in their media id, so the last radio station only
            // matches when that prefixed id is current.
            player = future.get(); player?.addListener(PlayerListener(this)); selected = channels.firstOrNull { it.id == player?.currentMediaItem?.mediaId } ?: RadioStore(store.prefs).last()?.takeIf { "rb:${it.id}" == player?.currentMediaItem?.mediaId }?.channel()
            if (selected == null) library.firstOrNull { Rules.id(it.first) == player?.currentMediaItem?.mediaId }?.let { (url, title) -> selected = Channel(Rules.id(url), title, url) }
            // A stale non-content selection that is neither playing nor restorable is stopped and
            // the screen is reset to home.
            playing = player?.isPlaying == true; selected?.takeIf { !it.url.orEmpty().startsWith("content:") && !isPlaying() }?.let { if (!restorable(it)) { player?.stop(); selected = null; page = "home"; guide = true; viewer = ViewerState() } }
            captionOptions = player?.currentTracks?.let(Captions::options).orEmpty()
            if (isPlaying()) status = ""
            // Only a fresh launch jumps to the live or radio page. After recreation, the page
            // restored from the saved state is kept.
            if (player?.currentMediaItem != null && selected != null) { if (savedInstanceState == null) { page = if (selected?.radio == true) "radio" else "live"; if (selected?.radio != true) enterFullscreen() } }
            else if (autoLaunch && externalGuideId == null) channels.firstOrNull { it.id == store.prefs.getString("last", "") }?.takeIf { !it.radio && restorable(it) }?.let { page = if (it.radio) "radio" else "live"; tune(it) }
            // resumeVideo is cleared after one play so a later controller callback cannot resume
            // again.
            val resumed=player?.currentMediaItem?.mediaId; if(page=="live"&&HomeVisualPolicy.resumeRequested(resumed,resumeVideo,selected?.radio==true)){player?.play();resumeVideo=false}
        }.onFailure { status = "Player could not start. Reopen the app." }}, { runOnUiThread(it) }); controllerFuture = future
        setContent { MaterialTheme(colorScheme = darkColorScheme(primary = Mint, background = Ink, surface = Panel)) { FamilyTv() } }
    }

    /**
     * The session is reported only once per departure during Brave, because the flag is cleared
     * first.
     */
    override fun onResume() { super.onResume(); vpnRefresh++; if (leftDuringBrave) { leftDuringBrave = false; val look = BraveSessionGate.look(this); BraveAudioSession.returned(look.audio, look.pause ?: {}) } }
    // Pauses the radio while a music preview plays and resumes it afterwards.
    private fun onMusicPreview(active: Boolean) { if (active) { if (!radioPausedForPreview && player?.isPlaying == true) { radioPausedForPreview = true; player?.pause() } } else if (radioPausedForPreview) { player?.play(); radioPausedForPreview = false } }
}
