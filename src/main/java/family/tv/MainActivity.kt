/*
 * Runs the app's single screen. onCreate loads the channel catalog, external routes, guide data
 * and saved preferences, then connects asynchronously to PlaybackService through a
 * MediaController, and every playback action goes through that controller. UI state lives in
 * mutableStateOf fields, and App() picks what to draw from the page string; home, radio,
 * fullscreen video, the guide and settings all read and write those same fields. Channels reach
 * the guide and channel zapping through filtered(), are played in-app by tune() or handed to other
 * apps by openExternalChannel(), and most choices persist in store.prefs. Lifecycle callbacks
 * pause video on stop, record whether it should resume later, and keep the screen-on flag in step
 * with playback.
 */
package family.tv

import android.app.SearchManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.*
import family.tv.brave.BraveAudioSettings
import androidx.compose.foundation.layout.width
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import com.google.common.util.concurrent.ListenableFuture
import family.tv.brave.BraveAudioSession
import family.tv.brave.BraveSessionGate
import family.tv.brave.RadioOwnership
import family.tv.musicvision.HomeFrame
import family.tv.musicvision.HomeVisualPolicy
import family.tv.musicvision.MusicSessionPanel
import family.tv.musicvision.MusicVisionPlayerHost
import family.tv.musicvision.MusicVisionScreen
import family.tv.musicvision.MusicVisionTabBar
import family.tv.musicvision.TvSearchPlayback
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Package looked up by openPiaVpn. The TV (leanback) launch intent is tried first, then the
 * regular one.
 */
private val PIA_PACKAGE = "com.privateinternetaccess.android"
/**
 * Theme colours for the composables below. Ink is internal, so it is visible across the whole
 * module.
 */
internal val Ink = Color(0xFF0A101B); private val Mint = Color(0xFF70E0C4); private val Panel = Color(0xFF142235)
private val MutedText = Color(0xFF9FB3C8)
/**
 * Media id of the home preview stream. onStart and onSaveInstanceState compare against the same
 * text written out as a literal, so the two places must stay equal to this value.
 */
private const val RADIO_PREVIEW_ID = "family-home-fox-weather-preview"
/**
 * startHomePreview passes this URL through Rules.safeStream before it plays it, and logs and
 * returns if the check fails.
 */
private const val RADIO_PREVIEW_URL = "https://247wlive.foxweather.com/stream/index.m3u8"

/**
 * Fields wrapped in mutableStateOf or mutableIntStateOf are read by the composables in App(), so
 * assigning them triggers recomposition. Plain vars such as tvEntries, channelRoutes,
 * routesByChannel and the orientation values are not observed; they are set in onCreate or in
 * lifecycle callbacks.
 */
class MainActivity : ComponentActivity() {
    /**
     * Kept so onDestroy can release the controller with MediaController.releaseFuture, even if the
     * connection never completed.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Set by openGuide. When true, back() on the live page re-enters fullscreen instead of going
     * home. It is saved in the instance state under "guideReturn".
     */
    private var guideReturnsToVideo = false
    /**
     * True when video should start again once the activity is visible. onStop sets it, onStart and
     * the controller-connect callback consume it with play(), and every path that hands off to
     * another app or starts radio clears it.
     */
    private var resumeVideo = false
    internal var player by mutableStateOf<MediaController?>(null)
    /**
     * channels is observed state that filtered() and the guide read. tvEntries is the raw
     * directory, replaced only in onCreate.
     */
    private var channels by mutableStateOf<List<Channel>>(emptyList()); private var tvEntries: List<TvEntry> = emptyList()
    /**
     * channelRoutes keeps every route, including unusable ones; openExternalChannel searches it
     * for NATIVE_PLAYBACK entries. guideHiddenIds feeds UsaGuideRules.visible.
     */
    private var channelRoutes: List<ChannelRoute> = emptyList(); private var guideHiddenIds: Set<String> = emptySet()
    private var routesByChannel: Map<String, List<ChannelRoute>> = emptyMap()
    private var tvEntriesById: Map<String, TvEntry> = emptyMap()
    /**
     * Id of the TvEntry that was handed to an external app. While it is non-null, the in-app
     * player pane is replaced by the external-source panel. tune(), homePlayRadio() and
     * startHomePreview() reset it to null.
     */
    private var externalGuideId by mutableStateOf<String?>(null)
    /**
     * lastRouteId is the route launched most recently. triedRoutes collects every route attempted
     * for the current external entry, so an automatic retry ("Try another source") skips them.
     */
    private var lastRouteId by mutableStateOf<String?>(null); private var triedRoutes by mutableStateOf<Set<String>>(emptySet())
    private var routeSourcesOpen by mutableStateOf(false); private var routeFailure by mutableStateOf<String?>(null)
    private var tvCategory by mutableStateOf("TODOS")
    /**
     * When on, filtered() admits official TV titles even if they have no eligible route, and the
     * availability filter stops applying to them.
     */
    private var officialGuide by mutableStateOf(false)
    private var programs by mutableStateOf<List<Program>>(emptyList())
    private var epgBindings by mutableStateOf<Map<String, String>>(emptyMap())
    private var epgError by mutableStateOf("")
    private var epgAssign by mutableStateOf<Channel?>(null)
    /**
     * Each pair is (content URI string, display name). Entries are de-duplicated on the URI.
     */
    private var library by mutableStateOf<List<Pair<String, String>>>(emptyList())
    internal var recordings by mutableStateOf<List<Recording>>(emptyList())
    private var favorites by mutableStateOf<Set<String>>(emptySet())
    private var recent by mutableStateOf<List<String>>(emptyList())
    internal var selected by mutableStateOf<Channel?>(null)
    /**
     * Selects the screen App() draws. The values used here are "home", "live", "radio", "library",
     * "settings", "musicvision", "streaming", "discovery", "dvr", "apps", "catalog" and
     * "catalog-favorites"; any other value draws only the tab bar.
     */
    internal var page by mutableStateOf("home")
    /**
     * Incremented each time the MusicVision tab is opened from the tab bar, and passed to
     * MusicVisionScreen as a fresh request token.
     */
    private var videoSearchToken by mutableStateOf(0)
    /**
     * On the live page, true shows the guide. handleRemote only zaps with the D-pad when this is
     * false.
     */
    private var guide by mutableStateOf(true)
    private var language by mutableStateOf("all"); private var country by mutableStateOf("All")
    private var category by mutableStateOf("All"); private var query by mutableStateOf("")
    private var onlyFavorites by mutableStateOf(false); private var onlyRecent by mutableStateOf(false)
    private var region by mutableStateOf("All"); private var filterDialog by mutableStateOf(false)
    /**
     * Refreshed every 30 s by the loop in App(). Reading it in filtered() and ChannelRow makes the
     * current-programme checks follow the clock.
     */
    private var guideClock by mutableStateOf(Instant.now())
    internal var status by mutableStateOf("Choose a channel \u00b7 Elige un canal")

    /**
     * Shown as a dialog while non-null. The values "playlist-consent" and "radio-recovery" are
     * sentinels that select special dialogs in App(); any other text is shown as a plain message.
     */
    private var notice by mutableStateOf<String?>(null)
    /**
     * Set by the import picker callback. The LaunchedEffect keyed on it in App() reads the file
     * and then resets it to null.
     */
    private var importUri by mutableStateOf<Uri?>(null)
    private var autoLaunch by mutableStateOf(false); private var browser by mutableStateOf("default")
    private var personalCountry by mutableStateOf("USA")
    /**
     * A non-null channel opens the schedule dialog (scheduleFor) or the channel-number dialog
     * (numberFor) for that channel.
     */
    internal var scheduleFor by mutableStateOf<Channel?>(null); private var numberFor by mutableStateOf<Channel?>(null)
    /**
     * Channel numbers live in SharedPreferences, which Compose does not observe. number() and
     * filteredChannelNumber read this counter, and NumberConfirm bumps it, so labels and ordering
     * recompose after a number is saved.
     */
    private var numberVersion by mutableIntStateOf(0)
    /**
     * Health state that native channels must have to appear in the guide. "All" turns the check
     * off, and zapping ignores this value and always requires VERIFIED_PLAYABLE.
     */
    private var availability by mutableStateOf("VERIFIED_PLAYABLE")
    /**
     * Bumped by healthListener and the settings toggles. The composables that read it recompose
     * after health or disabled flags change.
     */
    private var healthVersion by mutableIntStateOf(0)
    /**
     * Fullscreen and overlay state. It is advanced by touch, tick, show and back, with
     * SystemClock.uptimeMillis timestamps.
     */
    internal var viewer by mutableStateOf(ViewerState())
    private var captionPreference by mutableStateOf(CaptionPreference())
    internal var captionOptions by mutableStateOf<List<CaptionOption>>(emptyList())
    private var captionDialog by mutableStateOf(false); private var audioDialog by mutableStateOf(false)
    internal var isPlaying by mutableStateOf(false); internal var playbackError by mutableStateOf<String?>(null)
    /**
     * feedback is the channel caption shown over the video until feedbackUntil, in uptime ms.
     * lastZap is the uptime of the last real channel switch, passed to ViewingRules.maySwitch to
     * throttle zapping.
     */
    private var feedback by mutableStateOf<String?>(null); private var lastZap: Long? = null
    /**
     * Set in onStop when a BraveAudioSession or RadioOwnership is active. onResume then runs the
     * return handling once and clears the flag.
     */
    private var leftDuringBrave = false

    /**
     * previous is the channel before the last switch and is replayed by KEYCODE_MEDIA_PREVIOUS.
     */
    private var previous: Channel? = null; private var feedbackUntil = 0L
    /**
     * Incremented in onResume. The composables that show VPN status read it, so vpnActive() is
     * re-queried after returning from another app.
     */
    private var vpnRefresh by mutableIntStateOf(0)
    /**
     * Both values are -1 until onCreate fills them. originalOrientation is the requested
     * orientation at first creation. guideOrientation remembers the user's orientation before
     * entering fullscreen; windowMode(false) restores it, falling back to originalOrientation
     * while it is UNSPECIFIED.
     */
    private var originalOrientation = -1
    private var guideOrientation = -1

    /**
     * For each picked file, the callback takes a persistable read grant so the entry still plays
     * after restart. It reads DISPLAY_NAME, falling back to the last path segment and then "Local
     * media". A URI that throws anywhere is dropped by runCatching/getOrNull.
     */
    internal val mediaDocument = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val imported = uris.mapNotNull { uri -> runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); var name = uri.lastPathSegment ?: "Local media"; contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) { name = cursor.getString(0) } }; uri.toString() to name }.getOrNull() }
        // distinctBy keeps the first occurrence, so a file already in the library keeps its old
        // title. The count in the notice is the number of picked files that were read, counted
        // before duplicates are removed; picking one new file and one existing file reports 2.
        library = (library + imported).distinctBy { it.first }; store.saveLibrary(library); notice = "Imported ${imported.size} files. USB files are available through the system picker where supported."
    }

    // Bumps the health version on "health:" keys and reloads captions when their settings change.
    private val healthListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("health:")) {
            // Any key starting with "health:" bumps the counter, so the guide, catalog and
            // settings re-read channel health.
            runOnUiThread { healthVersion += 1 }
        }
        // Only these two keys reload the caption preference; every other key is ignored here.
        if (key == "ccEnabled" || key == "ccLanguage") {
            runOnUiThread { captionPreference = Captions.read(store.prefs) }
        }
    }

    /**
     * True when any current network reports a VPN transport. Any exception, including a null
     * ConnectivityManager hitting !!, yields false. It is called during composition, so it runs
     * again on every recomposition of the rows that show VPN status.
     */
    private fun vpnActive(): Boolean = runCatching {
        val manager = getSystemService(ConnectivityManager::class.java)!!
        manager.allNetworks.any { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }.getOrDefault(false)

    /**
     * Prefers the TV launcher entry and falls back to the regular one. A missing app and a failed
     * start each show their own notice.
     */
    private fun openPiaVpn() {
        val intent = packageManager.getLeanbackLaunchIntentForPackage(PIA_PACKAGE)
            ?: packageManager.getLaunchIntentForPackage(PIA_PACKAGE)
        if (intent != null) {
            runCatching { startActivity(intent) }.onFailure { notice = "Could not open PIA VPN." }
        } else {
            notice = "PIA VPN is not available on this device. Install it from Google Play."
        }
    }
    /**
     * Re-read from UiModeManager on every access. enterFullscreen and windowMode skip orientation
     * changes when this is true.
     */
    internal val television get() = getSystemService(UiModeManager::class.java)!!.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * Assigned first thing in onCreate after super. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: Store
    /**
     * True only while onMusicPreview has itself paused the radio. Only then does the end of the
     * preview call play(), so a radio the user paused stays paused.
     */
    var radioPausedForPreview = false

    /**
     * The order matters. store must exist before Catalog.seed, and tvEntries and routesByChannel
     * must be loaded before channels is built, because eligibleRoutes() reads routesByChannel.
     * Playback state can be restored only after the controller connects asynchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance state always carries both keys, because onSaveInstanceState writes them. On
        // first creation the current requestedOrientation becomes the original and the guide
        // orientation starts UNSPECIFIED.
        originalOrientation = savedInstanceState?.getInt("originalOrientation") ?: requestedOrientation
        guideOrientation = savedInstanceState?.getInt("guideOrientation") ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        store = Store(this)
        // Id lookup map built once here, for nativeAllowed and the home dashboard.
        tvEntries = TvDirectory.load(this)
        tvEntriesById = tvEntries.associateBy { it.id }
        channelRoutes = ChannelRouteStore.load(this)
        // Only routes passing ChannelRouteRules.usable reach routesByChannel, so a channel whose
        // routes are all unusable counts as having no routes.
        routesByChannel = channelRoutes.filter(ChannelRouteRules::usable).groupBy { it.channelId }
        guideHiddenIds = UsaGuideRules.loadHidden(this)
        Catalog.seed(this, store)
        // Catalog, builtin and stored channels are de-duplicated and filtered by ContentPolicy. TV
        // entries that have a usable route or a channel page are appended after them. The final
        // distinctBy keeps the first channel per id, so catalog entries win over TV entries that
        // share an id.
        channels = (Rules.deduplicate(Catalog.load(this) + builtins() + store.channels()).filter(ContentPolicy::allowed) + tvEntries.filter {
            eligibleRoutes(it.id).isNotEmpty() || TvRules.channelPage(it)
        }.map { it.channel() }).distinctBy { it.id }
        // Unregistered in onDestroy. The listener is a field, so the same instance is removed.
        store.prefs.registerOnSharedPreferenceChangeListener(healthListener)
        // Health checks are on unless the "healthChecks" preference was turned off in settings.
        ChannelHealthJob.schedule(this, store.prefs.getBoolean("healthChecks", true))
        programs = store.programs()
        epgBindings = store.epgBindings()
        epgError = store.prefs.getString("epg.lastError", "").orEmpty()
        library = store.library()
        recordings = store.recordings()
        favorites = store.prefs.getStringSet("favorites", emptySet())!!.toSet()
        // Ids are stored joined with '|'. An empty string splits to one empty element, which the
        // filter drops. For example "" → [] and "a|b" → [a, b].
        recent = store.prefs.getString("recent", "")!!.split('|').filter { it.isNotEmpty() }
        language = store.prefs.getString("language", "all")!!; category = store.prefs.getString("category", "All")!!; country = store.prefs.getString("country", "All")!!; region = store.prefs.getString("region", "All")!!; onlyFavorites = store.prefs.getBoolean("onlyFavorites", false)
        captionPreference = Captions.read(store.prefs)
        // Restores navigation and external-route state. The fullscreen flag re-enters the viewer
        // with the current uptime, so the overlay timers start fresh.
        savedInstanceState?.run {
            externalGuideId = getString("externalGuideId"); lastRouteId = getString("externalRouteId"); triedRoutes = getStringArrayList("externalTried").orEmpty().toSet()
            importKind = getString("importKind", "")
            query=getString("guideQuery","");  tvCategory=getString("tvCategory","TODOS");page=getString("page","home");guide=getBoolean("guide",true);if(getBoolean("fullscreen"))viewer=viewer.enter(SystemClock.uptimeMillis());guideReturnsToVideo=getBoolean("guideReturn");resumeVideo=getBoolean("resumeVideo")}
        autoLaunch = store.prefs.getBoolean("auto", false)
        browser = store.prefs.getString("browser", "default")!!
        personalCountry = store.prefs.getString("personalCountry", "USA")!!
        // The controller connects asynchronously. Until the listener below runs, player is null,
        // and tune() shows "Player is starting".
        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
        // The executor runOnUiThread delivers the result on the main thread, where the Compose
        // state below may be written.
        future.addListener({ runCatching {
            // The current media item identifies the selection. A catalog channel with the same id
            // is tried first, then the last radio station if its "rb:" id matches, and the next
            // line tries library files.
            player = future.get(); player?.addListener(PlayerStateListener(this)); selected = channels.firstOrNull { it.id == player?.currentMediaItem?.mediaId } ?: RadioStore(store.prefs).last()?.takeIf { "rb:${it.id}" == player?.currentMediaItem?.mediaId }?.channel()
            if (selected == null) library.firstOrNull { Rules.id(it.first) == player?.currentMediaItem?.mediaId }?.let { (url, title) -> selected = Channel(Rules.id(url), title, url) }
            // If nothing is playing and the restored item is not local content, it is kept only
            // when restorable(). Otherwise the controller stops and the screen resets to home with
            // the guide open.
            isPlaying = player?.isPlaying == true; selected?.takeIf { !it.url.orEmpty().startsWith("content:") && !isPlaying }?.let { if (!restorable(it)) { player?.stop(); selected = null; page = "home"; guide = true; viewer = ViewerState() } }
            // Caption choices come from the tracks the player already has. The list is empty when
            // there is no player.
            captionOptions = player?.currentTracks?.let(Captions::options).orEmpty()
            if (isPlaying) status = ""
            // Only on a fresh start (no saved state) with an item already loaded, the page jumps
            // to radio or live, and live video goes fullscreen. With no loaded item, autoLaunch
            // tunes the last channel stored under "last" if it is a restorable non-radio channel.
            if (player?.currentMediaItem != null && selected != null) { if (savedInstanceState == null) { page = if (selected?.radio == true) "radio" else "live"; if (selected?.radio != true) enterFullscreen() } }
            else if (autoLaunch && externalGuideId == null) channels.firstOrNull { it.id == store.prefs.getString("last", "") }?.takeIf { !it.radio && restorable(it) }?.let { page = if (it.radio) "radio" else "live"; tune(it) }
            // After a recreation, a video that was meant to keep playing resumes here, and
            // resumeVideo is consumed.
            val resumed=player?.currentMediaItem?.mediaId; if(page=="live"&&HomeVisualPolicy.resumeRequested(resumed,resumeVideo,selected?.radio==true)){player?.play();resumeVideo=false}
        }.onFailure { status = "Player could not start. Reopen the app." }}, { runOnUiThread(it) }); controllerFuture = future
        setContent { MaterialTheme(colorScheme = darkColorScheme(primary = Mint, background = Ink, surface = Panel)) { SurfaceContent(this)() } }
    }

    /**
     * Returning from another app refreshes the VPN status. If the activity was stopped while the
     * browser-audio session or radio ownership was active, BraveAudioSession.returned receives the
     * session's audio and pause callback. A radio needing manual recovery raises the
     * "radio-recovery" dialog, and the screen-on flag is then recomputed.
     */
    override fun onResume() { super.onResume(); vpnRefresh++; if (leftDuringBrave) { leftDuringBrave = false; val look = BraveSessionGate.look(this); BraveAudioSession.returned(look.audio, look.pause ?: {}); if (RadioOwnership.needsManualRecovery) notice = "radio-recovery" }; syncPlaybackScreen() }
    // Pauses the radio while a music preview plays and resumes it afterwards.
    private fun onMusicPreview(active: Boolean) { if (active) { if (!radioPausedForPreview && player?.isPlaying == true) { radioPausedForPreview = true; player?.pause() } } else if (radioPausedForPreview) { player?.play(); radioPausedForPreview = false } }

    /**
     * Acts only when a radio item (media id starting "rb:") is playing. Video and stopped radio
     * are left alone.
     */
    private fun pauseRadioForBrave() {
        val player = player ?: return
        if (player.isPlaying && player.currentMediaItem?.mediaId?.startsWith("rb:") == true) {
            // Resume the radio stream later only if it is still the current item and stopped.
            BraveAudioSession.noteSuspension {
                if (player.currentMediaItem?.mediaId?.startsWith("rb:") == true && !player.isPlaying) player.play()
            }
            // This pauses the captured controller, which the callback above also uses.
            player.pause()
        }
    }

/**
 * Mirrors onStop: if the stopped video is due to resume, it plays and the flag is consumed.
 */
override fun onStart() {
        super.onStart()
        val player = player
        val media = player?.currentMediaItem?.mediaId
        if (player != null && HomeVisualPolicy.resumeRequested(
                media,
                resumeVideo,
                selected?.radio == true,
            )
        ) {
            player.play(); resumeVideo = false; syncPlaybackScreen()
            return
        }
        // The home preview stream never counts as video to resume, so the flag is dropped for it.
        if (media == "family-home-fox-weather-preview") resumeVideo = false
        syncPlaybackScreen()
    }

    /**
     * Radio keeps playing in the background. Non-radio playback records whether it should resume,
     * saves the position of local content, and pauses.
     */
    override fun onStop() {
        // Remembered so onResume can run the return handling for the browser-audio session.
        if (BraveAudioSession.current != null || RadioOwnership.active) leftDuringBrave = true
        if (selected?.radio != true) {
            resumeVideo = HomeVisualPolicy.resumeRequested(
                player?.currentMediaItem?.mediaId,
                player?.playWhenReady == true,
                selected?.radio == true,
            ); saveResume(); player?.pause()
        }
        // The screen-on flag is recomputed after the activity has stopped.
        super.onStop(); syncPlaybackScreen()
    }

    /**
     * Saves navigation, external-route and viewer state for onCreate to restore, including the
     * orientation pair.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("externalGuideId", externalGuideId)
        outState.putString("externalRouteId", lastRouteId)
        outState.putStringArrayList("externalTried", ArrayList(triedRoutes))
        outState.putString("guideQuery", query)
        outState.putString("tvCategory", tvCategory)
        outState.putString("importKind", importKind)
        outState.putString("page", page)
        outState.putBoolean("guide", guide)
        outState.putBoolean("fullscreen", viewer.fullscreen)
        outState.putBoolean("guideReturn", guideReturnsToVideo)
        // Resume is saved as true when the player currently asks for it, or when an earlier
        // request is still pending, unless the current item is the home preview.
        outState.putBoolean(
            "resumeVideo",
            HomeVisualPolicy.resumeRequested(
                player?.currentMediaItem?.mediaId,
                player?.playWhenReady == true,
                selected?.radio == true,
            ) ||
                (resumeVideo && player?.currentMediaItem?.mediaId != "family-home-fox-weather-preview"),
        )
        // Keeps the orientation pair across recreation, so leaving fullscreen returns to the same
        // orientation.
        outState.putInt("originalOrientation", originalOrientation)
        outState.putInt("guideOrientation", guideOrientation)
        super.onSaveInstanceState(outState)
    }

    /**
     * While fullscreen, regaining window focus re-applies windowMode(true), which hides the system
     * bars again and re-locks landscape.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus && viewer.fullscreen) windowMode(true)
    }

    /**
     * The music host is released, the preference listener removed, and then the controller
     * released.
     */
    override fun onDestroy() {
        MusicVisionPlayerHost.release()
        store.prefs.unregisterOnSharedPreferenceChangeListener(healthListener)
        // player is set to null so any later callback sees no controller rather than a released
        // one.
        controllerFuture?.let(MediaController::releaseFuture); player = null; super.onDestroy()
    }

    /**
     * Only content: URIs get a resume position; streams return before anything is written.
     */
    private fun saveResume() {
        val uri = player?.currentMediaItem?.localConfiguration?.uri?.toString()
            ?.takeIf { it.startsWith("content:") } ?: return
        store.prefs.edit().putLong("resume:${Rules.id(uri)}", player?.currentPosition ?: 0L).apply()
    }

    /**
     * Plays a channel in-app. It clears external-route state, applies the family and route checks,
     * loads the item only when it differs from what is playing, and records the channel as last
     * and recent.
     */
    private fun tune(channel: Channel, subtitles: List<MediaItem.SubtitleConfiguration> = emptyList()) {
        // Tuning in-app ends any external hand-off, so the player pane shows video again.
        externalGuideId = null
        lastRouteId = null
        triedRoutes = emptySet()
        // Each refusal returns before touching the player, leaving the current playback as it is.
        if (!contentAllowed(channel)) { notice = "Content excluded by the family preference."; return }
        val tvReview = tvEntries.firstOrNull { it.id == channel.id }
        // A TV directory entry plays directly only when TvRules.route, given its current health
        // state, returns "DIRECT". Anything else is refused with a notice.
        if (tvReview != null && TvRules.route(tvReview, Catalog.health(store.prefs, tvReview.id).state()) != "DIRECT") {
            notice = "Channel is not verified for direct playback. Use the official provider."
            return
        }
        // The controller may still be connecting; in that case the user gets a notice and nothing
        // else changes.
        val target = player ?: run { notice = "Player is starting. Try again."; return }
        // The position of the outgoing local file is saved before its item is replaced.
        saveResume()
        playbackError = null
        // The item is replaced when the selection changes, or when the player holds something
        // else, for example a radio item started from home while this channel was still selected.
        // Re-tuning the playing channel skips the reload and only ensures play.
        if (selected?.id != channel.id || target.currentMediaItem?.mediaId != channel.id) {
            previous = selected
            selected = channel
            target.setMediaItem(
                MediaItem.Builder()
                    .setUri(channel.url)
                    .setMediaId(channel.id)
                    .setSubtitleConfigurations(subtitles)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(channel.name).setArtist("Family TV").build())
                    .build(),
            )
            // Local files resume from their saved position, 0 if none was saved. Streams start at
            // the live edge.
            if (channel.url.startsWith("content:")) target.seekTo(store.prefs.getLong("resume:${Rules.id(channel.url)}", 0L))
            target.prepare()
        }
        // A player that was stopped (Stop TV calls stop()) is back in STATE_IDLE and must be
        // prepared again, even for the same item.
        if (target.playbackState == Player.STATE_IDLE) target.prepare()
        target.play()
        // Radio tuning and fullscreen tuning keep their current page. Other tuning shows the live
        // page with the guide open.
        if (!channel.radio && !viewer.fullscreen) { page = "live"; guide = true }
        // Zapping caption, shown for 2.2 s. Channel 12 "News" shows "12  News"; a local file shows
        // only its title.
        feedback = "${if (channel.url.startsWith("content:")) "" else "${number(channel)}  "}${channel.name}"
        feedbackUntil = SystemClock.uptimeMillis() + 2200
        // Only streams become the auto-launch "last" channel, never local files.
        if (!channel.url.startsWith("content:")) store.prefs.edit().putString("last", channel.id).apply()
        // recent is newest first, has no duplicates and keeps at most 20 ids. For example [b, a]
        // tuned to a becomes [a, b].
        recent = (listOf(channel.id) + recent).distinct().take(20)
        store.prefs.edit().putString("recent", recent.joinToString("|")).apply()
    }

    /**
     * One radio channel is always merged into channels in onCreate, before ContentPolicy
     * filtering.
     */
    private fun builtins() = listOf(
        Channel(
            "somafm-groovesalad",
            "SomaFM · Groove Salad",
            "https://ice5.somafm.com/groovesalad-128-mp3",
            "English",
            "USA",
            "Ambient",
            true,
            "SomaFM official direct stream: https://somafm.com/groovesalad/directstreamlinks.html · personal listening only; recording not authorized",
        ),
    )

    /**
     * Builds the guide list, or the zapping list when forZapping is true. Hard filters come first,
     * then Rules.filter applies the user filters, then the sort. Zapping only uses verified native
     * channels and always sorts by channel number.
     */
    private fun filtered(forZapping: Boolean = false): List<Channel> {
        // Reading healthVersion and guideClock here makes any composable that calls filtered()
        // recompose when health or the clock changes.
        @Suppress("UNUSED_VARIABLE")
        val refresh = healthVersion + guideClock.let { 0 }
        val prefs = store.prefs
        val values = prefs.all
        // Once any channel has a custom number, the guide sorts purely by number instead of by
        // verification tier.
        val numbered = values.keys.any { it.startsWith("number:") }
        // First list position per channel, so sorting needs no indexOf for each comparison.
        // putIfAbsent keeps the earliest position when a channel appears twice.
        val firstIndexByChannel = HashMap<Channel, Int>(channels.size)
        channels.forEachIndexed { index, channel -> firstIndexByChannel.putIfAbsent(channel, index) }
        // Ids of TV entries that can open externally, through a channel page or a usable route.
        val officialTitles = tvEntries.asSequence()
            .filter { TvRules.channelPage(it) || eligibleRoutes(it.id).isNotEmpty() }
            .map { it.id }
            .toHashSet()
        // The conditions, in order: not hidden by the guide rules (radio is exempt); native, or an
        // external official title when not zapping; category match; radio only on the radio page;
        // not disabled; the health requirement; the region; and the recent-only filter.
        val base = channels.filter { channel ->
            (channel.radio || UsaGuideRules.visible(channel.id, channel.country, guideHiddenIds)) &&
                (nativeAllowed(channel) || (!forZapping && (officialGuide || eligibleRoutes(channel.id).isNotEmpty()) && channel.id in officialTitles && contentAllowed(channel))) &&
                TvRules.category(channel.country, listOf(channel.group), tvCategory, channel.id in favorites, language = channel.language) &&
                channel.radio == (page == "radio") &&
                values["disabled:${channel.id}"] != true &&
                (
                    if (forZapping) Catalog.health(prefs, channel.id).state() == "VERIFIED_PLAYABLE"
                else channel.radio || !(nativeAllowed(channel) || (!officialGuide && eligibleRoutes(channel.id).isEmpty())) || availability == "All" || Catalog.health(prefs, channel.id).state() == availability
            ) &&
                (region == "All" || Rules.region(channel.country) == region) &&
                (!onlyRecent || channel.id in recent)
        }
        // The language, country, genre, search text and favorites filters apply after the hard
        // filters above.
        val scoped = Rules.filter(base, language, country, category, query, favorites, onlyFavorites)
        // The sort is chosen by mode. Zapping and numbered guides use channel numbers, and
        // recent-only keeps the recent order, newest first.
        return when {
            forZapping -> scoped.sortedBy { filteredChannelNumber(firstIndexByChannel, values, it) }
            onlyRecent -> scoped.sortedBy { recent.indexOf(it.id) }
            // sortedBy is stable, so channels that share a number keep their filtered order.
            numbered -> scoped.sortedBy { filteredChannelNumber(firstIndexByChannel, values, it) }
            else -> scoped.sortedWith(
                compareBy<Channel> {
                    // Tier 0 is channels with a verified route, tier 1 is channels with
                    // VERIFIED_PLAYABLE health, and everything else is tier 2. Within a tier,
                    // channels sort by number.
                    when {
                        eligibleRoutes(it.id).any(ChannelRouteRules::verified) -> 0
                        Catalog.health(prefs, it.id).state() == "VERIFIED_PLAYABLE" -> 1
                        else -> 2
                    }
                }.thenBy { filteredChannelNumber(firstIndexByChannel, values, it) },
            )
        }
    }

    /**
     * Same result as number(), but it uses the precomputed position map and the prefs snapshot.
     */
    internal fun filteredChannelNumber(byRequest: HashMap<Channel, Int>, editednum: Map<String, *>, c: Channel): Int {
        numberVersion
        // A stored Int wins. Otherwise the number is position + 1, so the third channel is 3 and a
        // channel missing from the map is 0.
        return editednum["number:${c.id}"] as? Int ?: ((byRequest[c] ?: -1) + 1)
    }

    /**
     * Decides how a guide row opens. Entries with usable routes go to external apps, entries with
     * only a channel page open in the provider through ProviderLauncher, and everything else plays
     * in-app.
     */
    fun openGuideChannel(c: Channel) {
        val entry = tvEntries.firstOrNull { it.id == c.id }
        // A channel blocked by content policy does nothing here, with no notice.
        if (entry != null && eligibleRoutes(entry.id).isNotEmpty()) {
            if (contentAllowed(c)) openExternalChannel(entry)
        } else if (entry != null && TvRules.channelPage(entry)) {
            if (!contentAllowed(c)) return
            // Local playback pauses and will not auto-resume while the provider app is in front.
            player?.pause()
            resumeVideo = false
            val error = ProviderLauncher(this).open(entry, false, true)
            if (error.isNotBlank()) notice = error
        } else {
            // Plain channels, and TV entries without routes or a page, play in-app.
            tune(c)
        }
    }

    /**
     * Only usable routes (see onCreate). Unknown ids get an empty list.
     */
    fun eligibleRoutes(id: String): List<ChannelRoute> = routesByChannel[id].orEmpty()

    /**
     * Hands a TV entry to an outside app, unless a verified native channel can play it in-app.
     * preferredProvider forces a route to the front. automatic keeps the routes already tried out
     * of the new attempt.
     */
    private fun openExternalChannel(entry: TvEntry, preferredProvider: String? = null, automatic: Boolean = false) {
        // The native id comes from the full route list, usable or not.
        val nativeId = channelRoutes.firstOrNull {
            it.channelId == entry.id && it.type == ChannelRouteType.NATIVE_PLAYBACK
        }?.nativeChannelId
        // Candidates for the native fallback must be native-allowed and VERIFIED_PLAYABLE.
        // ChannelRouteRules.nativeFirst picks among them.
        val playable = channels.filter { nativeAllowed(it) && Catalog.health(store.prefs, it.id).state() == "VERIFIED_PLAYABLE" }
        // If the fallback names a channel that exists, it is tuned in-app and the external launch
        // never happens.
        val nativeFallback = ChannelRouteRules.nativeFirst(nativeId, playable.map { it.id }.toSet())
        if (nativeFallback != null) {
            channels.firstOrNull { it.id == nativeFallback }?.let {
                tune(it)
                return
            }
        }
        // From here on playback leaves the app, so local video pauses and is not resumed on
        // return.
        player?.pause()
        resumeVideo = false
        externalGuideId = entry.id
        routeSourcesOpen = false
        // A manual open starts a fresh attempt set. "Try another source" passes automatic=true and
        // keeps it.
        if (!automatic) triedRoutes = emptySet()
        // The preferred route is the explicit argument, else the one saved under
        // "channel.provider.<entry id>" when a source was picked from the dialog.
        val preferred = preferredProvider ?: store.prefs.getString("channel.provider.${entry.id}", "").orEmpty()
        // Only automatic retries exclude earlier attempts. A manual open may reuse any route.
        val attemptedBefore = if (automatic) triedRoutes else emptySet()
        // The ordered routes are tried one by one through ExternalChannelAttempt. The result
        // carries the launched route, if any, and every attempt.
        val result = ChannelRouteRules.launch(
            ChannelRouteRules.ordered(eligibleRoutes(entry.id), preferred, attemptedBefore),
            ExternalChannelAttempt(ExternalChannelLauncher(this))
        )
        // Every attempted route is added, successful or not, so the next automatic retry moves
        // past them.
        triedRoutes = triedRoutes + result.attempts.map { it.first }
        // On success the panel shows the provider of the launched route.
        if (result.launched != null) {
            lastRouteId = result.launched.id
            routeFailure = null
        } else {
            // When no route launched, the failure reason is shown at the top of the sources
            // dialog, which opens automatically.
            routeFailure = "Channel unavailable · ${ChannelRouteRules.failureReason(result)}"
            routeSourcesOpen = true
        }
    }

    /**
     * The key that programmes are matched on, resolved from the channel id, its epgId and any user
     * binding.
     */
    fun guideKey(c: Channel): String? = EpgGuide.lookupId(c.id, c.epgId, epgBindings)

    /**
     * False when ContentPolicy rejects the channel, or when a programme on its guide key is airing
     * now and its title is not allowed. A programme from 20:00 to 21:00 blocks at 20:30 but not at
     * 21:00, because the end is exclusive.
     */
    private fun contentAllowed(c: Channel): Boolean =
        ContentPolicy.allowed(c) && programs.none { it.channelId == guideKey(c) && it.start <= Instant.now() && it.end > Instant.now() && !ContentPolicy.programAllowed(it.title) }

    /**
     * A TV directory entry decides through TvRules.native. Channels without an entry count as
     * native. Both cases also need contentAllowed.
     */
    private fun nativeAllowed(c: Channel): Boolean =
        (tvEntriesById[c.id]?.let(TvRules::native) ?: true) && contentAllowed(c)

    /**
     * A custom number from prefs, else list position + 1. A channel not in channels gets 0.
     */
    fun number(c: Channel): Int {
        numberVersion
        // Reading numberVersion above ties callers to number changes.
        return store.prefs.getInt("number:${c.id}", channels.indexOf(c) + 1)
    }

    /**
     * Zaps by delta through the zapping list. It never zaps away from local files, and it is
     * throttled by ViewingRules.maySwitch.
     */
    private fun step(delta: Int) {
        // Local files have no channel order, so zapping is ignored while one plays.
        if (isLocal()) return
        // Too soon after the last switch: the key press is dropped without updating lastZap.
        val now = SystemClock.uptimeMillis(); if (!ViewingRules.maySwitch(lastZap, now)) return
        // Zapping only visits VERIFIED_PLAYABLE native channels (see filtered).
        val visible = filtered(true)
        // The playable set further excludes disabled and UNAVAILABLE channels, and
        // ViewingRules.next skips ids outside it.
        val playable = visible
            .filter { !store.prefs.getBoolean("disabled:${it.id}", false) && Catalog.health(store.prefs, it.id).state() != "UNAVAILABLE" }
            .map { it.id }.toSet()
        // A null result (nothing to move to) ends here.
        val next = ViewingRules.next(visible.map(Channel::id), selected?.id, delta, playable) ?: return
        // Landing on the same channel leaves lastZap untouched, so the next key press is not
        // throttled.
        if (next == selected?.id) return
        // The throttle clock starts only on an actual switch.
        lastZap = now
        visible.first { it.id == next }.let(::tune)
    }

    /**
     * Used before re-playing a channel at startup. It must be visible (or radio), native-allowed,
     * and pass ViewingRules.mayRestore with its disabled, unavailable and stream-safety flags.
     */
    private fun restorable(c: Channel): Boolean =
        (c.radio || UsaGuideRules.visible(c.id, c.country, guideHiddenIds)) && nativeAllowed(c) && ViewingRules.mayRestore(true, store.prefs.getBoolean("disabled:${c.id}", false), Catalog.health(store.prefs, c.id).state() == "UNAVAILABLE", Rules.safeStream(c.url))

    /**
     * True for content: and file: URIs. Zapping and the fullscreen zap controls are off for them.
     */
    private fun isLocal(): Boolean = selected?.url?.let { it.startsWith("content:") || it.startsWith("file:") } == true

    /**
     * Only tunes in debuggable builds. Elsewhere check() throws IllegalStateException.
     */
    internal fun selectForDeviceQa(channel: Channel, subtitles: List<MediaItem.SubtitleConfiguration> = emptyList()) {
        // FLAG_DEBUGGABLE is set in applicationInfo only for debuggable builds.
        check((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        tune(channel, subtitles)
    }

    /**
     * Records the current orientation as a user-locked landscape or portrait before going
     * fullscreen, so windowMode(false) can return to it. TVs skip this.
     */
    private fun enterFullscreen() {
        // Only on the first entry; re-entering while already fullscreen keeps the first recorded
        // orientation.
        if (!viewer.fullscreen && !television) {
            guideOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
        // The DisposableEffect on viewer.fullscreen in App() reacts to this and applies
        // windowMode(true).
        page = "live"; guide = false; viewer = viewer.enter(SystemClock.uptimeMillis())
    }
    /**
     * returnToVideo=false is used from fullscreen back, so the next back goes home rather than
     * straight back into fullscreen.
     */
    private fun openGuide(returnToVideo: Boolean = true) { viewer = ViewerState(); guide = true; page = "live"; guideReturnsToVideo = returnToVideo }
    /**
     * Resets the viewer, so the fullscreen effect leaves immersive mode.
     */
    private fun home() { viewer = ViewerState(); page = "home"; guide = true }
    /**
     * Each press undoes one level. Fullscreen with overlay hides the overlay, then fullscreen
     * opens the guide, then a live guide opened from video returns to video (not for radio), and
     * anything else goes home.
     */
    private fun back() {
        when {
            // viewer.back() handles the overlay first; fullscreen itself stays.
            viewer.fullscreen && viewer.overlay -> viewer = viewer.back()
            viewer.fullscreen -> openGuide(false)
            // Only video goes back to fullscreen; the radio page goes home.
            page == "live" && guideReturnsToVideo && selected?.radio != true -> enterFullscreen()
            else -> home()
        }
    }
    /**
     * Applies or leaves immersive mode: orientation (phones and tablets only), edge-to-edge layout
     * and system bars. It ends by recomputing the screen-on flag.
     */
    fun windowMode(fullscreen: Boolean) {
        if (!television) {
            // Fullscreen follows the sensor in landscape. Leaving restores guideOrientation, or
            // originalOrientation while guideOrientation is UNSPECIFIED.
            requestedOrientation = if (fullscreen) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else if (guideOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                originalOrientation
            } else {
                guideOrientation
            }
        }
        // Fullscreen draws under the system bars; otherwise the window fits inside them again.
        WindowCompat.setDecorFitsSystemWindows(window, !fullscreen)
        val c = WindowCompat.getInsetsController(window, window.decorView)
        // Swiping reveals the hidden bars briefly instead of leaving immersive mode.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) c.hide(WindowInsetsCompat.Type.systemBars()) else c.show(WindowInsetsCompat.Type.systemBars())
        syncPlaybackScreen()
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON from the current player and lifecycle state. It is called
     * from lifecycle callbacks, windowMode and Compose effects, so the flag follows every playback
     * change.
     */
    fun syncPlaybackScreen() {
        val p = player
        val backgroundRadio = p?.currentMediaItem?.mediaId?.startsWith("rb:") == true
        val activePlayback = p?.isPlaying == true
        // A radio item that wants to play but is buffering counts as reconnecting. The screen
        // stays on then too.
        val radioRecovery = backgroundRadio && p != null && p.playWhenReady && p.playbackState == Player.STATE_BUFFERING
        // The activity counts as visible from STARTED upwards, so a stopped activity reports
        // false.
        val visible = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        val foregroundVideo = viewer.fullscreen && !backgroundRadio
        // RadioContinuity.playbackScreenHold makes the keep-screen-on decision from these five
        // flags.
        val keepScreenOn = RadioContinuity.playbackScreenHold(
            activityVisible = visible,
            radioSession = backgroundRadio,
            playing = activePlayback,
            buffering = radioRecovery,
            fullscreenVideo = foregroundVideo,
        )
        // The flag is set or cleared on every call, so the window always matches the latest
        // decision.
        window.apply { if (keepScreenOn) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        // One log line per call, tagged FamilyRadioPower, with the hold decision, whether playback
        // or recovery is active, the player state (IDLE with no player) and visibility.
        Log.i("FamilyRadioPower", RadioContinuity.event(if (keepScreenOn) "screen_hold" else "screen_release", activePlayback || radioRecovery, p?.playbackState ?: Player.STATE_IDLE, visible))
    }

    /**
     * Opens the Media3 track picker for audio. When the current tracks have no audio group, only a
     * notice appears.
     */
    private fun showAudio() {
        val p = player ?: return
        // Checked before the dialog flag is set, so a refused request leaves audioDialog false.
        if (p.currentTracks.groups.none { it.type == C.TRACK_TYPE_AUDIO }) { notice = "Audio tracks not available"; return }
        audioDialog = true
        // audioDialog stays true while the picker is open, which pauses the viewer timeout.
        // Dismissing shows the overlay again.
        TrackSelectionDialogBuilder(this, "Audio tracks", p, C.TRACK_TYPE_AUDIO).build().apply {
            setOnDismissListener { audioDialog = false; viewer = viewer.show(SystemClock.uptimeMillis()) }
            show()
        }
    }

    /**
     * Snapshot of the visible state, the player state and the service state, as JSON. Missing
     * values fall back to UNSET, 0, IDLE or JSON null.
     */
    @Throws(JSONException::class)
    internal fun viewingEvidence(): JSONObject {
        val p = player
        val insets = ViewCompat.getRootWindowInsets(window.decorView)
        // C.TIME_UNSET when there is no player or the timeline lookup throws, for example with an
        // empty timeline.
        val liveWindowStartMs = runCatching {
            p?.let { it.currentTimeline.getWindow(it.currentMediaItemIndex, Timeline.Window()).windowStartTimeMs } ?: C.TIME_UNSET
        }.getOrDefault(C.TIME_UNSET)
        // One object per caption option: its language, label and whether it is selected.
        val captionTracks = JSONArray()
        for (option in captionOptions) {
            captionTracks.put(JSONObject().put("language", option.language).put("label", option.label).put("selected", option.selected))
        }
        // When the root insets are unknown, the bars are reported as visible.
        return JSONObject()
            .put("fullscreen", viewer.fullscreen)
            .put("overlay", viewer.overlay)
            .put("guide", guide)
            .put("page", page)
            .put("channelId", selected?.id)
            .put("channelName", selected?.name)
            .put("liveWindowStartMs", liveWindowStartMs)
            .put("externalChannelId", externalGuideId)
            .put("externalRouteId", lastRouteId)
            .put("positionMs", p?.currentPosition ?: 0L)
            .put("playing", p?.isPlaying == true)
            .put("live", p?.isCurrentMediaItemLive == true)
            .put("playerState", p?.playbackState ?: Player.STATE_IDLE)
            .put("landscape", resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            .put(
                "systemBarsVisible",
                insets == null || insets.isVisible(WindowInsetsCompat.Type.statusBars()) ||
                    insets.isVisible(WindowInsetsCompat.Type.navigationBars())
            )
            .put("statusBarVisible", insets?.isVisible(WindowInsetsCompat.Type.statusBars()) ?: true)
            .put("navigationBarVisible", insets?.isVisible(WindowInsetsCompat.Type.navigationBars()) ?: true)
            .put("captionEnabled", captionPreference.enabled)
            .put("captionLanguage", captionPreference.language)
            .put("languageFilter", language)
            .put("categoryFilter", category)
            .put("captionTracks", captionTracks)
            .put("textDisabled", p?.trackSelectionParameters?.disabledTrackTypes?.contains(C.TRACK_TYPE_TEXT) ?: true)
            .put("playbackError", playbackError ?: JSONObject.NULL)
            .put("activityInstance", System.identityHashCode(this))
            .put("service", PlaybackService.playbackEvidence())
    }

    /**
     * Remote key handling. It is called from the preview key hook, so it sees keys before the
     * focused child does. Returning true consumes the key.
     */
    private fun handleRemote(event: KeyEvent): Boolean {
        // Back in fullscreen with no dialog open is consumed on both down and up, but back() runs
        // only on up, so one press steps back once.
        if (viewer.fullscreen && !captionDialog && !audioDialog && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the key-up runs back(); the key-down is still consumed.
            if (event.action == KeyEvent.ACTION_UP) back()
            return true
        }
        // With a caption or audio dialog open, fullscreen keys fall through to the dialog.
        if (viewer.fullscreen && !captionDialog && !audioDialog) {
            // Every key, down or up, counts as activity and keeps the overlay timer alive.
            viewer = viewer.touch(SystemClock.uptimeMillis(), event.action == KeyEvent.ACTION_DOWN)
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Map D-pad and channel keys to a zap direction; other keys get an empty direction.
                val direction = when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> "UP"
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> "DOWN"
                    else -> ""
                }
                // ViewingRules.zapKey turns the direction, overlay visibility and auto-repeat into
                // a step. 0 means no zap.
                val key = ViewingRules.zapKey(direction, true, viewer.overlay, false, event.repeatCount > 0)
                if (key != 0) {
                    step(key)
                    return true
                }
                // Vertical keys are consumed while the overlay is hidden.
                if (direction.isNotEmpty() && !viewer.overlay) return true
                // Centre or Enter with the overlay hidden only reveals it; the key does not reach
                // the player.
                if (event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER) && !viewer.overlay) {
                    viewer = viewer.show(SystemClock.uptimeMillis())
                    return true
                }
            }
        }
        // Outside fullscreen, only key-downs on the live or radio page are handled, and only with
        // the guide hidden and no schedule dialog.
        if (event.action != KeyEvent.ACTION_DOWN || page !in listOf("live", "radio") || guide || viewer.fullscreen || scheduleFor != null) return false
        // An open notice dialog receives the keys instead.
        if (notice != null) return false
        when (event.keyCode) {
            // Up moves forward one channel and down moves back one.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { step(1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { step(-1); return true }
            // Replays the channel before the last switch. The key is consumed even when there is
            // none.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { previous?.let { tune(it) }; return true }
            // The bookmark key flips favorites-only and opens the guide to show the result.
            KeyEvent.KEYCODE_BOOKMARK -> { onlyFavorites = !onlyFavorites; guide = true; return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { guide = true; return true }
        }
        return false
    }

    /**
     * Opens the mobile video site, restricted to the browser package below. It shows a notice when
     * that browser is missing or refuses.
     */
    fun openYouTubeInBrave() {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/"))
        // setPackage keeps the intent away from any other handler.
        i.setPackage("com.brave.browser")
        i.addCategory(Intent.CATEGORY_BROWSABLE)
        val ok = runCatching { startActivity(i) }.isSuccess
        if (!ok) notice = "Brave Browser is required for YouTube. Install Brave from the official store. Android TV compatibility may vary."
    }

    /**
     * Hands an unmatched query to the system global search activity. It returns the notice text
     * for the caller to show; it does not show it.
     */
    private fun openGoogleTvSearch(query: String): String {
        val globalSearch = runCatching {
            getSystemService(SearchManager::class.java)?.globalSearchActivity
        }.getOrNull()
        // A null intent from GoogleTvSearch, for example with no global search activity, counts as
        // not accepted.
        val search = GoogleTvSearch.intent(query, globalSearch)
            ?: return "No match in Family TV. Google TV did not accept an external search."
        // Nothing resolves the intent, so it is reported as not accepted without trying to start
        // it.
        if (search.resolveActivity(packageManager) == null) return "No match in Family TV. Google TV did not accept an external search."
        return if (runCatching { startActivity(search) }.isSuccess) "No match in Family TV. Opened Google TV search."
        else "No match in Family TV. Google TV did not accept an external search."
    }

    /**
     * Opens the mix playlist in an installed app of FamilyMix.packages. FamilyMix.target picks
     * among them, and FamilyMix.allowed can block the whole action silently.
     */
    private fun openFamilyMix() {
        if (!FamilyMix.allowed(FamilyMix.playlist)) return
        // A package counts as installed when getPackageInfo does not throw.
        val installed = FamilyMix.packages.filter {
            runCatching { packageManager.getPackageInfo(it, 0) }.isSuccess
        }
        // external() falls back to any handler if the chosen package cannot open it.
        external(FamilyMix.playlist, FamilyMix.target(installed))
    }

    // Falls back to any handler when the preferred package can't open the URL.
    fun external(url: String, pkg: String? = null) {
        // The recursion below ends because the retry passes no package.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A null pkg leaves the choice of app to the system.
        if (pkg != null) i.setPackage(pkg)
        val ok = runCatching { startActivity(i) }.isSuccess
        // First failure with a package: retry unrestricted. Failure without a package: show a
        // notice.
        if (!ok) if (pkg != null) external(url) else notice = "No compatible app/browser installed."
    }

    /**
     * Starts an installed app, trying the regular launcher first and then the TV launcher. A
     * missing app shows a notice.
     */
    fun launchPackage(pkg: String) {
        // This order is the reverse of openPiaVpn, which tries the TV launcher first.
        val i = packageManager.getLaunchIntentForPackage(pkg) ?: packageManager.getLeanbackLaunchIntentForPackage(pkg)
        if (i != null) startActivity(i) else notice = "App not installed. Install it from your device’s official store."
    }

    /**
     * Unlike category, country and region, which App() persists through a LaunchedEffect, language
     * is written to prefs immediately.
     */
    fun chooseLanguage(value: String) {
        language = value
        store.prefs.edit().putString("language", value).apply()
    }

    /**
     * Outlined button for D-pad use. Focus thickens the border to 3 dp and changes the colours,
     * and long labels are cut to one line with an ellipsis.
     */
    @Composable fun Action(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
        // Focus is tracked per button instance through onFocusChanged.
        var focused by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = onClick,
            modifier = modifier
                .padding(2.dp)
                .heightIn(min = 42.dp)
                .onFocusChanged { focused = it.isFocused },
            border = BorderStroke(
                if (focused) 3.dp else 1.dp,
                if (focused) Mint else Color(0xFF39516B)
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (focused) Color(0xFF254C50) else Panel,
                contentColor = Color.White
            ),
            content = {
                Text(
                    label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        )
    }
    /**
     * "playlist" or "epg". It decides how readImport parses the picked file and which branch of
     * the import effect runs. It must be set before importDocument is launched, and it is saved in
     * the instance state.
     */
    var importKind = ""
    /**
     * Only records the picked URI; the import effect in App() does the reading. A cancelled pick
     * leaves importUri unchanged.
     */
    val importDocument = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            importUri = uri
        }
    }

    /** Screen root: the current page, its dialogs and the effects that drive playback, guide and imports. */
    @Composable fun App() {
        // Keeps the home dashboard's saveable state (key "three-panel-home") while other pages are
        // shown.
        val radio = rememberSaveableStateHolder()
        // radioToken and radioTitle are shared with FamilyRadio. openTuner bumps the token and
        // sets the tab title to request a tuner view.
        val radioToken = remember { mutableIntStateOf(0) }
        val radioTitle = remember { mutableStateOf("RADIO DIAL") }
        // Keyed on the fullscreen flag, so windowMode runs on first composition and on every
        // change.
        DisposableEffect(viewer.fullscreen) { windowMode(viewer.fullscreen); onDispose {} }
        // A 100 ms loop for as long as App() is composed. It ticks the viewer and clears the
        // zapping caption after it expires.
        LaunchedEffect(Unit) {
            while (true) {
                val tick = SystemClock.uptimeMillis()
                // While a dialog or playback error is showing, the tick is told to hold the
                // overlay.
                viewer = viewer.tick(tick, captionDialog || audioDialog || playbackError != null)
                // The caption is cleared on the first tick at or after feedbackUntil, so it
                // disappears within about 100 ms of expiry.
                feedback?.let { if (tick >= feedbackUntil) feedback = null }
                delay(100)
            }
        }
        // Runs on first composition and whenever one of the four filters changes, writing them
        // back to prefs together.
        LaunchedEffect(category, country, region, onlyFavorites) {
            store.prefs.edit().putString("category", category).putString("country", country).putString("region", region).putBoolean("onlyFavorites", onlyFavorites).apply()
        }
        // Every 30 s the guide clock is refreshed, and a non-radio channel whose current programme
        // is not allowed is stopped with a notice.
        LaunchedEffect(Unit) {
            while (true) {
                guideClock = Instant.now()
                // Checked against the channel still selected when the loop wakes; radio is exempt.
                selected?.let { channel ->
                    if (!channel.radio && !contentAllowed(channel)) {
                        player?.pause(); player?.stop()
                        notice = "Programming excluded by the family preference."
                    }
                }
                delay(30_000)
            }
        }
        // The effect restarts whenever importUri changes, including the reset to null at the end,
        // which returns at once.
        val currentImport = importUri
        LaunchedEffect(currentImport) {
            val uri = importUri ?: return@LaunchedEffect
            status = "Reading import…"
            // The file is read and parsed on Dispatchers.IO. Parse errors flow into onFailure
            // together with errors from applying the result.
            runCatching { withContext(Dispatchers.IO) { readImport(uri) } }
                .mapCatching { parsed ->
                    if (importKind == "playlist") {
                        // The parsed list is cast according to importKind: M3u entries for a
                        // playlist, programmes for a guide.
                        @Suppress("UNCHECKED_CAST")
                        val imported = parsed as List<Channel>
                        // Imported channels join the live list and the stored list, each
                        // de-duplicated by Rules.deduplicate.
                        channels = Rules.deduplicate(channels + imported)
                        store.saveChannels(Rules.deduplicate(store.channels() + imported))
                        notice = "Imported ${parsed.size} HTTPS entries. Rights and availability are not independently verified. Recording remains blocked."
                    } else {
                        // An empty guide is a failure, so the previous programmes stay.
                        if (parsed.isEmpty()) throw IllegalStateException("No programmes in the file")
                        @Suppress("UNCHECKED_CAST")
                        programs = parsed as List<Program>
                        store.savePrograms(programs)
                        // The system zone at import time is stored with the success.
                        val zone = ZoneId.systemDefault().id
                        store.saveEpgSuccess(zone)
                        epgError = ""
                        notice = "Imported ${programs.size} EPG programs."
                    }
                }.onFailure {
                    // Cancellation, such as App() leaving composition, is rethrown instead of
                    // being shown as an import failure.
                    if (it is CancellationException) throw it
                    val reason = it.message ?: "Import failed"
                    // Playlist failures only notify. Guide failures are also stored for the guide
                    // banner.
                    if (importKind == "playlist") {
                        notice = "Playlist import failed: $reason"
                    } else {
                        // The previous programmes are kept. importNotice words the message by
                        // whether a guide is still loaded.
                        store.saveEpgFailure(reason)
                        epgError = reason
                        // The same text appears in the guide pane and in settings while epgError
                        // is non-blank.
                        notice = EpgGuide.importNotice(reason, programs.isNotEmpty())
                    }
                }
            // Clearing importUri makes it possible to pick the same file again.
            importUri = null; status = "Import finished"
        }
        // The screen-on flag is recomputed when the page, fullscreen or playing state changes.
        LaunchedEffect(page, viewer.fullscreen, isPlaying) { syncPlaybackScreen() }
        // Enabled only off home or in fullscreen. On home outside fullscreen, system back leaves
        // the activity.
        BackHandler(page != "home" || viewer.fullscreen) { back() }
        // The radio page takes the whole screen. The early return means none of the dialogs below
        // are composed while it is shown.
        if (page == "radio") {
            FamilyRadio(
                player = player,
                prefs = store.prefs,
                onSelected = { selected = it.channel() },
                onHome = { home() },
                onOpenExternal = { external(it) },
                tunerRequest = radioToken.intValue,
                tunerTab = radioTitle.value,
                onTabChange = ::onMusicPreview,
                onBack = { radioPausedForPreview = false; MusicVisionPlayerHost.release() },
            )
            // Nothing else from App() is drawn on the radio page.
            return
        }
        // Fullscreen video replaces the normal layout. Only the caption picker can appear over it.
        if (viewer.fullscreen && page == "live") {
            // The arguments are, in order: player, title, overlay, caption, error, CC label,
            // playing, zapping allowed (not local), show, touch, step, guide, captions, audio,
            // play/pause, retry and key handler.
            FullscreenPlayer(
                player,
                selected?.name ?: "Family TV",
                viewer.overlay,
                feedback,
                playbackError,
                captionOptions.let { if (it.isEmpty()) "CC Not Available" else if (captionPreference.enabled) "CC ON" else "CC OFF" },
                isPlaying,
                !isLocal(),
                { viewer = viewer.show(SystemClock.uptimeMillis()) },
                { viewer = viewer.touch(SystemClock.uptimeMillis(), it) },
                ::step,
                { openGuide() },
                { captionDialog = true; viewer = viewer.show(SystemClock.uptimeMillis()) },
                ::showAudio,
                { player?.let { playback -> if (playback.isPlaying) { saveResume(); playback.pause() } else { if (playback.playbackState == Player.STATE_IDLE) playback.prepare(); playback.play() } }; viewer = viewer.show(SystemClock.uptimeMillis()) },
                { playbackError = null; player?.prepare(); player?.play(); viewer = viewer.show(SystemClock.uptimeMillis()) },
                ::handleRemote,
            )
            // Choosing or dismissing captions here also shows the overlay again, which the
            // non-fullscreen picker below does not.
            if (captionDialog) CaptionPicker(captionOptions, captionPreference, {
                captionPreference = it; Captions.save(store.prefs, it); captionDialog = false; viewer = viewer.show(SystemClock.uptimeMillis())
            }) { captionDialog = false; viewer = viewer.show(SystemClock.uptimeMillis()) }
            // Skips the layout and the other dialogs while fullscreen.
            return
        }
        // Home and MusicVision draw edge to edge; other pages are inset by safeDrawingPadding.
        // onPreviewKeyEvent gives handleRemote first refusal on every key.
        Column(
            Modifier
                .then(if (page == "home" || page == "musicvision") Modifier.fillMaxSize() else Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp, vertical = 2.dp))
                .onPreviewKeyEvent { handleRemote(it.androidKeyEvent) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The tab bar is hidden on home and MusicVision, which draw their own navigation.
            if (page != "home" && page != "musicvision")
                // The "Live" tab also clears favorites-only, so the full guide shows.
                MusicVisionTabBar(
                    onTune = { openTuner(this@MainActivity, radioTitle, radioToken, it) },
                    onLive = { page = "live"; guide = true; onlyFavorites = false },
                    onLibrary = { page = "library" },
                    onMusicVision = { page = "musicvision"; videoSearchToken = videoSearchToken + 1 },
                    onSearch = { TvSearchPlayback.close(store.prefs); page = "musicvision" },
                    onHome = { home() },
                    onSettings = { page = "settings" },
                    label = when (page) { "live" -> "LIVE TV"; "radio" -> "FAMILY RADIO"; "library" -> "MY LIBRARY"; else -> "" },
                )
            // Each page takes the rest of the column. An unknown page draws nothing below the tab
            // bar.
            when (page) {
                "musicvision" -> Box(Modifier.weight(1f)) {
                    // MusicVision gets its own radio controls, which act only on "rb:" items or
                    // the last saved station.
                    MusicVisionScreen(
                        onRadioDial = { openTuner(this@MainActivity, radioTitle, radioToken, "RADIO DIAL") },
                        onTune = { openTuner(this@MainActivity, radioTitle, radioToken, it) },
                        onHome = { home() },
                        onLive = { page = "live"; guide = true },
                        onMusicPreview = ::onMusicPreview,
                        radioPlaying = { player?.isPlaying == true && player?.currentMediaItem?.mediaId?.startsWith("rb:") == true },
                        onBack = { home() },
                        onSettings = { page = "settings" },
                        onRadioToggle = {
                            val controller = player
                            val station = RadioStore(store.prefs).last()
                            val onRadio = controller?.currentMediaItem?.mediaId?.startsWith("rb:") == true
                            if (controller != null && controller.isPlaying && onRadio) {
                                // A playing radio item pauses.
                                controller.pause()
                            } else if (station != null && controller != null && controller.currentMediaItem?.mediaId == "rb:${station.id}" && controller.playbackState != Player.STATE_IDLE) {
                                // The last station is still loaded (not idle), so it simply
                                // resumes.
                                controller.play()
                            } else if (station != null) {
                                // Any other case, including a video item or an idle player, loads
                                // the last station afresh.
                                homePlayRadio(station)
                            }
                        },
                        onRadioVolume = {
                            player?.let { controller ->
                                if (controller.currentMediaItem?.mediaId?.startsWith("rb:") == true) {
                                    // The volume cycles: each press adds 0.15 (capped at 1), and
                                    // from 0.95 upwards it drops back to 0.3. For example 0.3 →
                                    // 0.45 → 0.6 → 0.75 → 0.9 → 1.0 → 0.3.
                                    controller.volume = if (controller.volume >= 0.95f) 0.3f else (controller.volume + 0.15f).coerceAtMost(1f)
                                }
                            }
                        },
                        onVideoPreview = ::onMusicPreview,
                        onPauseRadio = { pauseRadioForBrave() },
                        onLibrary = { page = "library" },
                        videoSearchToken = videoSearchToken,
                    )
                }
                "streaming" -> Box(Modifier.weight(1f)) { StreamingHub(tvEntries, store.prefs) { player?.pause(); resumeVideo = false } }
                "discovery" -> Box(Modifier.weight(1f)) { DiscoveryScreen { external(it) } }
                "dvr" -> LazyColumn { item { RecordingsHeader() }; item { RecordingsSummary() }; items(recordings, key = { it.id }) { RecordingRow(it) } }
                "apps" -> LazyColumn {
                    item { AppsHeader() }
                    item { AppsIntro() }
                    // The rows come from a bundled asset. A missing or invalid file gives an empty
                    // list rather than an error.
                    val rows = runCatching { assets.open("external-services.json").bufferedReader().use { JSONArray(it.readText()) } }.getOrDefault(JSONArray())
                    items(rows.length()) { AppRow(rows, it) }
                    item { AppsPlaylist() }
                    item { AppsGuide() }
                    item { AppsRadio() }
                    item { AppsSources() }
                    item { AppsRoutes() }
                    item { AppsDevices() }
                    item { AppsHelp() }
                    item { AppsFooter() }
                }
                "home" -> radio.SaveableStateProvider("three-panel-home") { HomeDashboard() }
                "library" -> LazyColumn { item { LibraryHeader() }; if (library.isEmpty()) item { LibraryEmpty() }; items(library, key = { it.first }) { LibraryRow(it) }; item { LibraryFooter() } }
                "settings" -> LazyColumn {
                    item { SettingsTop() }
                    item { SettingsSection() }
                    item { SettingsPlayback() }
                    item { SettingsCaptions() }
                    item { SettingsGuide() }
                    item { SettingsImport() }
                    item { SettingsRadio() }
                    item { SettingsFamily() }
                    item { SettingsStorage() }
                    item { SettingsAbout() }
                    item { SettingsFooter() }
                }
                "catalog", "catalog-favorites" -> Box(Modifier.weight(1f)) {
                    // Read so the catalog recomposes when health states change.
                    healthVersion
                    // Directory entries other than CHANNEL are always listed; CHANNEL entries must
                    // pass UsaGuideRules.visible.
                    TvCatalogScreen(
                        tvEntries.filter { it.entity != "CHANNEL" || UsaGuideRules.visible(it.id, it.country, guideHiddenIds) },
                        favorites,
                        { Catalog.health(store.prefs, it).state() },
                        { tune(it) },
                        { id -> favorites = Rules.toggleFavorite(favorites, id); store.prefs.edit().putStringSet("favorites", favorites).apply() },
                        { url -> player?.pause(); external(url) },
                        { page = "discovery" },
                        "EN FAMILY TV",
                        page == "catalog-favorites",
                    )
                }
                "live", "radio" -> Column(Modifier.weight(1f)) {
                    // Wide layouts (TV, or at least 650 dp wide) put the player beside the guide;
                    // narrow ones stack them.
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // 16:9 height plus 72 dp for controls, at most 260 dp. A width of 320 dp
                        // gives 252 dp, and 400 dp gives 297 dp, which is capped at 260 dp.
                        val playerHeight = minOf(maxWidth * 9 / 16 + 72.dp, 260.dp)
                        // On TVs the side-by-side layout applies at any width.
                        if (television || maxWidth >= 650.dp) Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            when {
                                // The radio page always shows the player pane.
                                page == "radio" -> PlayerPane(Modifier.weight(1f).height(playerHeight))
                                // On live, the pane shows only for an in-app selection that is
                                // playing or set to play. External hand-offs and stopped players
                                // show the guide alone.
                                selected != null && externalGuideId == null && (isPlaying || player?.playWhenReady == true) -> PlayerPane(Modifier.weight(1f).height(playerHeight))
                            }
                            // The guide shares the row with the player, or fills it when no pane
                            // is shown.
                            GuidePane(Modifier.weight(1f))
                        } else Column { if (page == "radio") PlayerPane(Modifier.fillMaxWidth().height(playerHeight)) else if (selected != null && externalGuideId == null && (isPlaying || player?.playWhenReady == true)) PlayerPane(Modifier.fillMaxWidth().height(playerHeight)); GuidePane(Modifier.weight(1f)) }
                    }
                }
                else -> {}
            }
        }
        // "playlist-consent" is a sentinel notice. Confirming it sets importKind before the picker
        // opens, so the import is parsed as a playlist. "radio-recovery" offers the radio paused for Brave back.
        notice?.let { message ->
            if (message == "playlist-consent") AlertDialog({ notice = null }, { TextButton(onClick = { notice = null; importKind = "playlist"; importDocument.launch(arrayOf("*/*")) }) { Text("Choose file") } }, dismissButton = { TextButton(onClick = { notice = null }) { Text("Not now") } }, title = { Text("Consent") }, text = { Text("Only import playlists you are allowed to use.") })
            else if (message == "radio-recovery") AlertDialog({ notice = null }, { TextButton(onClick = { notice = null; BraveAudioSession.manualRecover() }) { Text("Resume radio") } }, dismissButton = { TextButton(onClick = { notice = null }) { Text("Not now") } }, title = { Text("Radio") }, text = { Text("The radio was paused for Brave. Resume it?") })
            else AlertDialog({ notice = null }, { TextButton(onClick = { notice = null }) { Text("OK") } }, title = { Text("Notice") }, text = { Text(message) })
        }
        // Both dialogs close themselves by resetting their field to null.
        scheduleFor?.let { schedule -> ScheduleDialog(schedule) }
        // Setting epgAssign to null closes this dialog on save or cancel.
        epgAssign?.let { pending -> EpgAssignDialog(pending) }
        // Non-fullscreen caption picker. Saving writes the preference to prefs immediately.
        if (captionDialog) CaptionPicker(captionOptions, captionPreference, {
            captionPreference = it; Captions.save(store.prefs, it); captionDialog = false
        }) { captionDialog = false }
        // The filter dialog's rows write straight to the filter fields; "Done" only closes it.
        if (filterDialog) AlertDialog(
            { filterDialog = false },
            { TextButton(onClick = { filterDialog = false }) { Text("Done") } },
            title = { Text("Filters") },
            text = {
                LazyColumn {
                    item { FilterHeader() }
                    item { FilterCategory() }
                    item { FilterCountry() }
                    item { FilterRegion() }
                    item { FilterFavorites() }
                    item { FilterRow() }
                    item { FilterReset() }
                }
            },
        )
        // The dialog needs the external entry to still exist. It lists every eligible route with
        // its own open, store and website actions.
        if (routeSourcesOpen) tvEntries.firstOrNull { it.id == externalGuideId }?.let { entry ->
            AlertDialog(
                { routeSourcesOpen = false },
                { TextButton(onClick = { routeSourcesOpen = false }) { Text("Close") } },
                title = { RouteSourcesTitle(entry) },
                text = {
                    Column(
                        Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    ) {
                        // Shown after a failed launch; it is null after a success.
                        routeFailure?.let { Text(it, color = Color(0xFFFFD59E)) }
                        Text("External access. If playback fails inside the provider, come back and try another source.", fontSize = 12.sp)
                        eligibleRoutes(entry.id).forEach { route ->
                            TextButton({
                                // The choice is saved as this entry's preferred provider, and it
                                // becomes the default on later opens.
                                store.prefs.edit().putString("channel.provider." + entry.id, route.id).apply()
                                // Relaunches with this route first, as a manual open, which clears
                                // tried routes.
                                openExternalChannel(entry, route.id)
                            }) { Text(route.provider) }
                            Row(horizontalArrangement = Arrangement.Start) {
                                TextButton(
                                    { external("https://play.google.com/store/apps/details?id=${route.packageName}") },
                                ) { Text("Store") }
                                TextButton({ external(route.url) }) { Text("Open") }
                            }
                        }
                    }
                },
            )
        }
        // numberFor non-null opens the channel-number editor for that channel.
        numberFor?.let { target ->
            // The entered number starts over whenever another channel is edited.
            var number by remember(target.id) { mutableStateOf(number(target).toString()) }
            // Validation message set by NumberConfirm and shown under the field.
            var failed by remember { mutableStateOf("") }
            AlertDialog(
                { numberFor = null },
                {
                    // NumberConfirm validates and saves, or reports the error through the
                    // callback.
                    NumberConfirm(number, this@MainActivity, target) {
                        failed = it
                    }
                },
                title = { NumberTitle(target) },
                text = { NumberBody(number, failed) { number = it } },
            )
        }
    }


    /**
     * HomeVisualPolicy picks what the home player area shows from the current media id, whether
     * radio is engaged, whether a preview paused the radio, and whether the user started TV.
     */
    private fun homeFrame(): HomeFrame {
        // null when there is no controller or no item.
        val mediaId = player?.currentMediaItem?.mediaId
        // Buffering counts as playing so the home visuals do not flicker while a stream loads.
        val playing = player?.let { it.playbackState == Player.STATE_READY || it.playbackState == Player.STATE_BUFFERING } ?: false
        // Radio counts as engaged according to HomeVisualPolicy.radioEngaged, given the item and
        // the playing flag above.
        val radioEngaged = HomeVisualPolicy.radioEngaged(mediaId, playing)
        // radioPausedForPreview lets the policy keep the music frame while a preview has paused
        // the radio.
        return HomeVisualPolicy.frame(mediaId, radioEngaged, radioPausedForPreview, HomeVisualPolicy.userTv(mediaId, playing))
    }

    /**
     * Starts the weather preview on home when nothing else is playing. It is called from the home
     * frame effect when the frame is FOX.
     */
    fun startHomePreview() {
        // No controller yet means no preview; the effect runs again when player changes.
        val session = player ?: return
        // HomeVisualPolicy decides which pages may start the preview automatically.
        if (!HomeVisualPolicy.allowsAutomaticPreview(page)) return
        // A rejected URL only logs; nothing is played.
        if (!Rules.safeStream(RADIO_PREVIEW_URL)) {
            Log.w("FamilyHomePreview", "Preview URL rejected")
            return
        }
        // The preview is already loaded, so it is re-prepared if idle and resumed, without
        // replacing the item.
        if (session.currentMediaItem?.mediaId == RADIO_PREVIEW_ID) {
            if (session.playbackState == Player.STATE_IDLE) session.prepare()
            session.play()
            return
        }
        // Never interrupts other playing media.
        if (session.isPlaying && session.currentMediaItem != null) return
        // Clearing the external entry makes the home player pane show the preview instead of the
        // external panel.
        playbackError = null; externalGuideId = null
        // The preview becomes the selection, so other screens treat it as the current channel.
        selected = Channel(RADIO_PREVIEW_ID, "FOX Weather", RADIO_PREVIEW_URL)
        session.setMediaItem(MediaItem.Builder().setMediaId(RADIO_PREVIEW_ID).setUri(RADIO_PREVIEW_URL)
            .setMediaMetadata(MediaMetadata.Builder().setTitle("FOX Weather").setArtist("Family TV").build()).build())
        session.prepare(); session.play(); Log.i("FamilyHomePreview", "FOX Weather personal preview started")
    }

    /**
     * Helpers for the shared radio tab state. openTuner is the only one here that writes activity
     * state.
     */
    companion object {
        /**
         * Plain readers and writers for MutableIntState and MutableState values.
         */
        private fun counterValue(counter: MutableIntState): Int = counter.intValue

        private fun labelValue(label: MutableState<String>): String = label.value

        /**
         * Opens the radio page on a tab. The counter bump makes FamilyRadio see a new request even
         * when the same tab is chosen twice.
         */
        private fun openTuner(activity: MainActivity, label: MutableState<String>, counter: MutableIntState, selection: String) {
            // Only the dial tab starts a navigation trace.
            if (selection == "RADIO DIAL") NavigationTrace.start("dial")
            setLabel(label, selection)
            // The counter goes up by 1 on every call.
            setCounter(counter, counterValue(counter) + 1)
            // Switching the page makes App() draw FamilyRadio with the new token and title.
            activity.page = "radio"
        }

        /**
         * Same read as labelValue, but public.
         */
        fun textStateValue(state: MutableState<String>): String = state.value

        fun otherTextStateValue(state: MutableState<String>): String = state.value

        /**
         * Writes the given value into the state holder.
         */
        private fun setLabel(label: MutableState<String>, value: String) { label.value = value }

        private fun setCounter(counter: MutableIntState, value: Int) { counter.intValue = value }
    }

    /**
     * Gathers the state and callbacks for ThreePanelHome: guide channels, radio stations, apps,
     * resumable files, recent channels and VPN status. It also keeps its own listeners for radio
     * preference and player changes.
     */
    @Composable
    private fun HomeDashboard() {
        // Recomputed on each recomposition; the effect below restarts when it changes.
        val frame = homeFrame()
        val controller = player
        // Re-runs when the controller connects or the frame changes. With the FOX frame, this
        // starts the home preview.
        LaunchedEffect(controller, frame) {
            // loadHomeFrame acts only on HomeFrame.FOX.
            loadHomeFrame(frame, this@MainActivity)
        }
        // Bumped whenever a radio preference changes, so the radio data below reloads.
        var prefsRevision by remember { mutableIntStateOf(0) }
        val prefs = store.prefs
        // A listener for "radio." keys only. It is registered while the dashboard is composed and
        // removed on dispose.
        DisposableEffect(prefs) {
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key != null && key.startsWith("radio.")) {
                    // Each radio preference change bumps the revision, which reloads the stations
                    // and the favorites below.
                    prefsRevision++
                }
            }
            // The listener is added to store.prefs, the same instance that onDispose removes it
            // from.
            store.prefs.registerOnSharedPreferenceChangeListener(listener)
            // Removing it on dispose stops revisions after the dashboard leaves.
            onDispose { store.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        // Remembered once for the dashboard's lifetime; it reads current prefs each time it is
        // used.
        val radioStore = remember { RadioStore(store.prefs) }
        var stationRows by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
        var searchStations by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
        // Station lists load on Dispatchers.IO, once at start and again after every radio
        // preference change.
        LaunchedEffect(prefsRevision) {
            // first holds the rows for the current filter; second is the wider search pool.
            val pair = withContext(Dispatchers.IO) { loadRadioStations(this@MainActivity, radioStore) }
            stationRows = pair.first
            searchStations = pair.second
        }
        // Runs after every successful composition of the home screen.
        SideEffect { NavigationTrace.stage("compose-home") }
        // Re-read only when a radio preference changes.
        val station = remember(prefsRevision) { radioStore.last() }
        val favoriteStations = remember(prefsRevision) { radioStore.favorites() }
        // The player's playback state and current item, mirrored into Compose state.
        var playbackState by remember { mutableIntStateOf(player?.playbackState ?: Player.STATE_IDLE) }
        // Starts from the player's current item; the listener below keeps it updated.
        var mediaIdState by remember { mutableStateOf(player?.currentMediaItem?.mediaId) }
        val listenerPlayer = player
        // Re-attached when the controller changes. It copies the current values on attach, because
        // events from before attach were never seen.
        DisposableEffect(listenerPlayer) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    playbackState = state
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    mediaIdState = mediaItem?.mediaId
                }
            }
            // The listener is added to the current controller and removed from it on dispose.
            player?.addListener(listener)
            // Changes that happened before attachment are caught up here.
            playbackState = player?.playbackState ?: Player.STATE_IDLE
            mediaIdState = player?.currentMediaItem?.mediaId
            // Removes the listener from the player current at dispose time.
            onDispose { player?.removeListener(listener) }
        }
        // The station that the play action uses, resolved from the current item, favorites, rows,
        // search results and remembered stations.
        val resolvedStation = RadioSession.resolve(
            mediaIdState, favoriteStations, stationRows, searchStations,
            listOfNotNull(station, RadioSession.remembered())
        )
        // The station shown on the card, resolved in a similar order.
        val shownStation = RadioSession.displayStation(
            mediaIdState, station, favoriteStations, stationRows,
            searchStations, listOfNotNull(RadioSession.remembered())
        )
        // True when the current item belongs to the app's radio, per RadioSession.isFamilyRadio.
        val familyRadio = RadioSession.isFamilyRadio(mediaIdState)
        // Combines the media id with the activity-level isPlaying flag.
        val playing = RadioSession.isPlaying(mediaIdState, isPlaying)
        // "PAUSED / STOPPED" is the text used when no other status applies.
        val status = RadioSession.status(
            mediaIdState, isPlaying, playbackState, playbackError, "PAUSED / STOPPED"
        )
        // Recomputes the screen-on flag when the radio item, its ownership or its playback state
        // changes.
        LaunchedEffect(mediaIdState, familyRadio, playbackState) {
            syncRadioPlayback(familyRadio, this@MainActivity, playbackState, mediaIdState)
        }
        // Apps shown on the home screen: their TV packages and a website to fall back to.
        val apps = remember {
            listOf(
                HomeApp("netflix", "Netflix", "Streaming", listOf("com.netflix.ninja", "com.netflix.mediaclient"), "https://www.netflix.com/"),
                HomeApp("hulu", "Hulu", "Streaming", listOf("com.hulu.livingroomplus", "com.hulu.plus"), "https://www.hulu.com/"),
                HomeApp("disney", "Disney+", "Streaming", listOf("com.disney.disneyplus"), "https://www.disneyplus.com/"),
                HomeApp("prime", "Prime Video", "Streaming", listOf("com.amazon.amazonvideo.livingroom", "com.amazon.avod.thirdpartyclient"), "https://www.primevideo.com/"),
                HomeApp("internet", "Internet", "Official website", emptyList(), "https://www.google.com/"),
                HomeApp("youtube", "Video", "YouTube", listOf("com.google.android.youtube.tv", "com.google.android.youtube"), "https://www.youtube.com/"),
                HomeApp("spotify", "Music", "Spotify", listOf("com.spotify.tv.android", "com.spotify.music"), "https://open.spotify.com/"),
                HomeApp("pluto", "Pluto TV", "Official provider", listOf("tv.pluto.android"), "https://pluto.tv/"),
                HomeApp("samsung", "Samsung TV Plus", "Official provider", listOf("com.samsung.android.tvplus"), "https://www.samsungtvplus.com/"),
                HomeApp("sling", "Sling Freestream", "Official provider", listOf("com.sling"), "https://www.sling.com/freestream"),
                HomeApp("tubi", "Tubi", "Official provider", listOf("com.tubitv"), "https://tubitv.com/"),
                HomeApp("plex", "Plex", "Official provider", listOf("com.plexapp.android"), "https://www.plex.tv/watch-free-tv/")
            )
        }
        // Starts with the full list, then is replaced once resolveHomeApps finishes.
        var homeApps by remember { mutableStateOf(apps) }
        // Runs once, since apps is remembered and never changes.
        LaunchedEffect(apps) {
            homeApps = resolveHomeApps(this@MainActivity, apps)
        }
        // A library item is offered for resuming only while its file still has a persisted read grant.
        val resumeRows = library.mapNotNull { (uri, title) ->
            val position = store.prefs.getLong("resume:" + Rules.id(uri), 0L)
            // Queried for every library row on each recomposition.
            val persisted = contentResolver.persistedUriPermissions
            // The grant must be a read grant for exactly this URI string.
            val granted = persisted.any { it.isReadPermission && it.uri.toString() == uri }
            // HomeRules.resumable decides from the URI, the saved position and the grant.
            if (HomeRules.resumable(uri, position, granted)) HomeResume(Rules.id(uri), title, position) else null
        }
        // HomeRules is referenced through a local name.
        val rules = HomeRules
        val selectedChannel = selected
        val selectedId = selectedChannel?.id
        val selectedRadio = selectedChannel?.radio == true
        // Native means allowed to play in-app and still present in channels.
        val selectedNative = selectedChannel != null && nativeAllowed(selectedChannel) &&
            channels.any { it.id == selectedChannel.id }
        // The two values below are read from the current item on every recomposition.
        val hasExternalGuide = externalGuideId != null
        val mediaId = player?.currentMediaItem?.mediaId
        // Arguments are the selection, whether it is radio, whether it is native, whether an
        // external hand-off is open, the media id, ready-or-buffering, and whether there is an
        // error.
        rules.showPreview(
            selectedId,
            selectedRadio,
            selectedNative,
            hasExternalGuide,
            mediaId,
            player?.playbackState in listOf(Player.STATE_READY, Player.STATE_BUFFERING),
            playbackError != null,
        )
        // Guide mode, not zapping, so external official titles can appear.
        val guideChannels = filtered()
        val guidePrograms = programs
        val clock = guideClock
        // The guide highlights the external entry when there is one, else the in-app selection.
        val guideTargetId = externalGuideId ?: selected?.id
        val favoriteChannelIds = favorites
        val stationList = stationRows
        // Ids only, for membership checks in the station list.
        val favoriteStationIds = favoriteStations.map { it.id }.toSet()
        val appRows = homeApps
        // Read so the dashboard recomposes when the VPN status is refreshed.
        vpnRefresh
        // Queried during composition, so the value is current after vpnRefresh changes.
        val vpnActive = vpnActive()
        // Ids no longer in channels are dropped. Order stays newest first.
        val recentChannels = recent.mapNotNull { id -> channels.firstOrNull { it.id == id } }
        // At most 5 non-radio channels that are allowed right now.
        val recentRows = recentChannels.filter { !it.radio && contentAllowed(it) }
                .take(5)
        val searchResults = searchStations
        val bindings = epgBindings
        val entry = externalGuideId?.let { tvEntriesById[it] }
        val entryName = entry?.name
        // Uses the stored number or the list position, as number() does.
        val channelNumber: (Channel) -> Int = { c -> number(c) }
        // Channels with routes list their providers joined by " / "; others show the fallback
        // text.
        val channelLabel: (Channel) -> String = { c -> if (eligibleRoutes(c.id).isNotEmpty()) ("External / " + eligibleRoutes(c.id).joinToString(" / ") { route -> route.provider }) else "No EPG information" }
        // openGuideChannel may set page to live through tune(). Setting home after it keeps the
        // dashboard on screen.
        val onGuideChannel: (Channel) -> Unit = { c -> openGuideChannel(c)
                    page = "home" }
        // The toggle is saved to prefs right away as a string set.
        val onToggleFavorite: (Channel) -> Unit = { c -> favorites = Rules.toggleFavorite(favorites, c.id)
                    store.prefs.edit().putStringSet("favorites", favorites).apply() }
        // Clicking the station that is already loaded toggles play/pause; any other station starts playing.
        val onStationClick: (RadioStation) -> Unit = { clicked -> val matches = RadioSession.matches(player?.currentMediaItem?.mediaId, clicked.id)
                    when {
                        // The loaded station is playing, so the click pauses it.
                        matches && player?.isPlaying == true -> player?.pause()
                        // A loaded but idle station is loaded again; a paused one resumes.
                        matches -> if (player?.playbackState == Player.STATE_IDLE) {
                            homePlayRadio(clicked)
                        } else {
                            player?.play()
                        }
                        else -> homePlayRadio(clicked)
                    } }
        // importLibrary adds the played station to the library; RadioSession.remember takes the
        // station alone, so the favorites read again here are not passed on.
        val onStationPlayed: (RadioStation) -> Unit = { picked -> var updated = favoriteStations
                    if (radioStore.importLibrary(listOf(picked)) == 1) updated = radioStore.favorites()
                    RadioSession.remember(picked) }
        // Delegates to togglePlayback. The resolved station is played first, the displayed one is
        // the fallback, and resume is allowed only while family radio owns the item.
        val onPlayRadio: () -> Unit = { playRadioSelection(playing, this@MainActivity, resolvedStation, shownStation, familyRadio, playbackState) }
        // Full stop: the preview pause flag is cleared, the music host released, and the stop
        // recorded as a user action. Radio playback is stopped only when it is the current item,
        // and the remembered station is forgotten.
        val onStopRadio: () -> Unit = { radioPausedForPreview = false
                    MusicVisionPlayerHost.release()
                    RadioOwnership.userStopped()
                    if (familyRadio) {
                        // pause() then stop(), which leaves the controller idle.
                        player?.pause()
                        player?.stop()
                    }
                    RadioSession.clearRemembered() }
        // Two ids get dedicated handlers; every other app pauses local playback and launches.
        val onOpenApp: (HomeApp) -> Unit = { app -> if (app.id == "vpn") {
                        openPiaVpn()
                    } else if (app.id == "youtube") {
                        openYouTubeInBrave()
                    } else {
                        // Leaving for another app must not auto-resume video on return.
                        player?.pause()
                        resumeVideo = false
                        // Prefer the TV launcher, then the regular launcher, then the app's website.
                        val intent = app.packages.firstNotNullOfOrNull { packageName ->
                            packageManager.getLeanbackLaunchIntentForPackage(packageName)
                                ?: packageManager.getLaunchIntentForPackage(packageName)
                        }
                        // A start that throws falls back to the app's website.
                        if (intent != null) {
                            runCatching { startActivity(intent) }.onFailure { external(app.url) }
                        } else {
                            external(app.url)
                        }
                    } }
        // Looks the file up by id and tunes it; tune() seeks to the saved position.
        val onResume: (HomeResume) -> Unit = { resume -> library.firstOrNull { Rules.id(it.first) == resume.id }?.let { (uri, title) -> tune(Channel(Rules.id(uri), title, uri)) } }
        val onOpenSettings: () -> Unit = { page = "settings" }
        val onOpenGuide: () -> Unit = { page = "live"
                    guide = true }
        val onOpenRadio: () -> Unit = { page = "radio" }
        // Row header taps open the full page behind the row.
        val onRowHeader: (String) -> Unit = { name -> when (name) {
                        "Biblioteca" -> page = "library"
                        "Recientes" -> { onlyRecent = true
                            // Recent-only stays on until it is turned off in the filters or reset.
                            page = "live"
                            guide = true }
                        "Apps" -> page = "apps"
                        "Favoritos" -> page = "catalog-favorites"
                        "Streaming" -> page = "streaming"
                        else -> Unit
                    } }
        // Tapping Guide in the home player opens the live page with the guide.
        val playerPane: @Composable () -> Unit = { PlayerPane(Modifier.fillMaxSize()) { page = "live"
                        guide = true } }
        // Opens the route sources dialog for externalGuideId.
        val onRouteSources: () -> Unit = { routeSourcesOpen = true }
        // Re-opens the current external entry as a manual attempt, so tried routes are reset.
        val onOpenExternalGuide: () -> Unit = { externalGuideId?.let { tvEntriesById[it] }?.let { openExternalChannel(it) } }
        val onOpenVpn: () -> Unit = { openPiaVpn() }
        val onOpenChannel: (Channel) -> Unit = { channel -> openGuideChannel(channel) }
        val onFamilyMix: () -> Unit = { openFamilyMix() }
        // Closes any active search playback before the MusicVision page shows.
        val onMusicVision: () -> Unit = { TvSearchPlayback.close(store.prefs)
                    page = "musicvision" }
        // Returns the notice text from openGoogleTvSearch for the home screen to show.
        val onGoogleSearch: (String) -> String = { q -> openGoogleTvSearch(q) }
        // All state and callbacks are passed positionally; the order must match ThreePanelHome's
        // parameter list.
        ThreePanelHome(guideChannels, guidePrograms, clock, guideTargetId, favoriteChannelIds, channelNumber, channelLabel, onGuideChannel, onToggleFavorite, stationList, shownStation, playing, status, favoriteStationIds, onStationClick, onStationPlayed, onPlayRadio, onStopRadio, appRows, resumeRows, onOpenApp, onResume, onOpenSettings, onOpenGuide, onOpenRadio, onRowHeader, playerPane, entryName, onRouteSources, onOpenExternalGuide, vpnActive, onOpenVpn, recentRows, onOpenChannel, onFamilyMix, onMusicVision, searchResults, onGoogleSearch, bindings)
    }

    /**
     * Adds a missing station and keeps the newest 200, or removes it by id. Adding to a full list
     * of 200 drops the oldest.
     */
    private fun toggleFavorite(store: RadioStore, favorites: List<RadioStation>, station: RadioStation) {
        if (favorites.none { it.id == station.id }) {
            // takeLast keeps the end of the list, where the new station was appended.
            store.favorites((favorites + station).takeLast(200))
        } else {
            // Every entry with this id is removed.
            store.favorites(favorites.filterNot { it.id == station.id })
        }
    }

    /**
     * Playing pauses. Otherwise the station, or the fallback, is resumed with play() when resume
     * is allowed and the stored state is not 1; any other case loads it again with homePlayRadio.
     */
    private fun togglePlayback(isPlaying: Boolean, activity: MainActivity, station: RadioStation?, fallback: RadioStation?, resumeAllowed: Boolean, homeRadioState: MutableIntState) {
        // With neither station nor fallback, a non-playing call does nothing.
        if (isPlaying) activity.player?.pause() else {
            (station ?: fallback)?.let {
                // homeRadioState carries the player state that playRadioSelection copied in.
                if (resumeAllowed && homeRadioState.intValue != 1)
                    activity.player?.play() else activity.homePlayRadio(it)
            }
        }
    }

    /**
     * Plays a station on the controller, or opens it externally. Checks run in order, and each
     * failing check ends the call.
     */
    private fun homePlayRadio(station: RadioStation) {
        // The first matching case wins.
        when {
            // External stations skip the content policy check here. Only URL safety is checked
            // before handing off.
            station.external -> if (RadioRules.safeUrl(station.url)) external(station.url)
            // A policy rejection returns silently; the user sees no notice.
            !ContentPolicy.allowed(station.name, listOf(station.tags), station.id) -> Unit
            // Unsafe URLs are also ignored silently.
            !RadioRules.safeUrl(station.url) -> Unit
            // The controller may still be connecting.
            player == null -> { notice = "Player is starting. Try again." }
            else -> {
                // Clears the local file's position and every external and video-resume marker
                // before the radio takes over the player.
                saveResume()
                externalGuideId = null
                lastRouteId = null
                triedRoutes = setOf()
                resumeVideo = false
                playbackError = null
                // RadioPlayback.play reports success. Only then do the selection, last station and
                // remembered station change.
                if (RadioPlayback.play(player as Player, station)) {
                    // The station is converted to a Channel so the other screens can show it as
                    // the selection.
                    selected = station.channel()
                    RadioStore(store.prefs).saveLast(station)
                    RadioSession.remember(station)
                } else notice = "Station unavailable. Try another station."
            }
        }
    }

    /**
     * A full-width 70 dp tap target with the image fitted at 66 dp.
     */
    @Composable
    private fun HomeImageButton(description: String, @DrawableRes resource: Int, onClick: () -> Unit) {
        // The whole box is clickable, not just the image.
        Box(Modifier.fillMaxWidth().height(70.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            Image(painterResource(resource), description, Modifier.fillMaxWidth().height(66.dp), contentScale = ContentScale.Fit)
        }
    }

    /**
     * Compact text button for player controls. Focus gives a dark background and mint text for
     * D-pad users.
     */
    @Composable
    private fun MiniAction(label: String, onClick: () -> Unit) {
        // Focus state is kept per button.
        var focused by remember { mutableStateOf(false) }
        Box(
            Modifier.padding(horizontal = 1.dp).heightIn(min = 40.dp).onFocusChanged { focused = it.isFocused }
                .background(if (focused) Color(0xFF203A43) else Color.Transparent)
                .clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) { Text(label, color = if (focused) Mint else Color.White, fontSize = 10.sp, maxLines = 1) }
    }




    /**
     * Draws one of three things: the home media area, the external-source panel, or the in-app
     * player with its controls.
     */
    @Composable
    private fun PlayerPane(modifier: Modifier = Modifier, onGuide: (() -> Unit)? = null) {
        // Home without an external hand-off shows either the music panel or a bare video surface.
        if (page == "home" && externalGuideId == null) {
            // The music frame replaces video with the session panel, which can start previews that
            // pause the radio.
            if (homeFrame() == HomeFrame.MUSIC) {
                MusicSessionPanel(
                    { player?.isPlaying == true },
                    { preview -> onMusicPreview(preview) },
                    modifier.fillMaxSize(),
                )
                return
            }
            // The view is rebound to the current controller on each update and unbound on release,
            // so a discarded view does not keep the controller.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        // No built-in controls; the composable draws its own.
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                    }
                },
                modifier = modifier.fillMaxSize(),
                onRelease = { view -> view.player = null },
                update = { view -> view.player = player },
            )
            return
        }

        // An external-playback channel opened from the guide: show its info and actions instead of video.
        val entry = tvEntries.firstOrNull { it.id == externalGuideId }
        // An external hand-off shows its name, the provider of the last launched route, and open,
        // sources and guide actions instead of video.
        if (entry != null) {
            Column(
                modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .padding(8.dp)
            ) {
                // The entry name is shown without trimming.
                Text(entry.name, color = Color.White, fontSize = 13.sp)
                Text("External \u00b7 Playback in the official app", color = Mint, fontSize = 11.sp)
                // Empty text when no route was launched or the launched route is no longer
                // eligible.
                val route = eligibleRoutes(entry.id).firstOrNull { it.id == lastRouteId }
                Text(route?.provider ?: "", color = Color.White, fontSize = 11.sp)
                Row {
                    TextButton(onClick = { openExternalChannel(entry) }) { Text("Open") }
                    TextButton(onClick = { routeSourcesOpen = true }) { Text("Sources") }
                    TextButton(onClick = { guide = true }) { Text("Guide") }
                }
            }
            return
        }

        // The in-app player: a header line, the video with a fullscreen button, an optional error
        // row, and the control buttons.
        Column(
            modifier
                .fillMaxWidth()
                .background(Color.Black)
        ) {
            // Radio shows only the station name; there is no logo or status chip.
            if (page == "radio") {
                Text(
                    selected?.name ?: "Radio Online",
                    Modifier.padding(8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    selected?.let { TvChannelLogo(it.logoUrl, it.name) }
                    Text(
                        selected?.name ?: "Elige un canal",
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Priority: error, then playing, then connecting (by the status text prefix),
                    // then stopped.
                    Text(
                        when {
                            // Any playback error outranks playing.
                            playbackError != null -> "ERROR"
                            isPlaying -> "EN VIVO"
                            // Depends on status text set elsewhere starting with "Connecting".
                            status.startsWith("Connecting") -> "CARGANDO"
                            else -> "DETENIDO"
                        },
                        color = Mint,
                        fontSize = 10.sp,
                    )
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Same binding rules as the home surface. Tapping the video toggles playback.
                    AndroidView(
                        factory = { context ->
                            PlayerView(context).apply {
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                contentDescription = "Video. Tap to pause or resume"
                                // Tapping the video toggles between pause and play.
                                setOnClickListener {
                                    // Reads the controller bound to this view, which may be null
                                    // after release.
                                    val viewPlayer = this.player
                                    if (viewPlayer != null) {
                                        if (viewPlayer.isPlaying) {
                                            // Saves a local file's position before pausing.
                                            saveResume()
                                            viewPlayer.pause()
                                        } else {
                                            // An idle player must be prepared before play() can
                                            // resume.
                                            if (viewPlayer.playbackState == Player.STATE_IDLE) {
                                                viewPlayer.prepare()
                                            }
                                            viewPlayer.play()
                                        }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { view -> view.player = null },
                        update = { view -> view.player = player },
                    )
                    // Only live video with a selection offers fullscreen.
                    if (page == "live" && selected != null) {
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .semantics { contentDescription = "Full screen" }
                                .padding(6.dp)
                                .heightIn(min = 44.dp)
                                .background(Color(0xBB101D2B))
                                .clickable { enterFullscreen() }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("\u26f6", color = Color.White, fontSize = 22.sp)
                        }
                    }
                }
                // The error row appears while playbackError is set. Retry clears it and prepares
                // again.
                if (playbackError != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            playbackError ?: "",
                            Modifier.weight(1f),
                            color = Color(0xFFFFD59E),
                            fontSize = 10.sp,
                            maxLines = 2,
                        )
                        // Retry re-prepares the same item; it does not re-tune.
                        MiniAction("Retry") {
                            playbackError = null
                            player?.prepare()
                            player?.play()
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // CH− and CH+ go through step(), so local files and throttling apply.
                    MiniAction("CH\u2212") { step(-1) }
                    // Play prepares an idle player first, like the tap handler.
                    MiniAction("Play") {
                        player?.let {
                            if (it.playbackState == Player.STATE_IDLE) {
                                it.prepare()
                            }
                            it.play()
                        }
                    }
                    // stop() drops the loaded media, so the next Play or a re-tune prepares again.
                    MiniAction("Stop TV") {
                        player?.pause()
                        player?.stop()
                        playbackError = null
                    }
                    MiniAction("CH+") { step(1) }
                    // The home pane passes its own guide action. Elsewhere this button only opens
                    // the guide.
                    MiniAction("Guide") {
                        if (onGuide != null) {
                            onGuide()
                        } else {
                            guide = true
                        }
                    }
                }
            }
        }
    }


    /**
     * Guide column: genre menu, search and more menus, the external-source banner, the guide error
     * banner, and the channel list.
     */
    @Composable
    private fun GuidePane(modifier: Modifier) {
        var genresOpen by remember { mutableStateOf(false) }
        var moreOpen by remember { mutableStateOf(false) }
        // Computed per composition in guide mode.
        val list = filtered()
        Column(modifier = modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
            Box(Modifier.fillMaxWidth()) {
                // Genre picker: one tap to switch what the guide lists.
                Box(Modifier.fillMaxWidth()) {
                    // Shows the current genre label.
                    FilledTonalButton(
                        onClick = { genresOpen = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color(0xFF101010),
                            contentColor = Color.White,
                        )
                    ) { Text(TvRules.categoryLabel(tvCategory) + "  ▾") }
                    DropdownMenu(expanded = genresOpen, onDismissRequest = { genresOpen = false }) {
                        TvRules.categories.filter { category ->
                            category in listOf("TODOS", "FAVORITOS", "STREAMING") ||
                                channels.any { TvRules.category(it.country, it.group.split(",").map(String::trim), category, language = it.language) }
                        }.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category) },
                                onClick = { tvCategory = category; this@MainActivity.category = "All"; genresOpen = false
                                    if (category == "STREAMING") { tvCategory = "TODOS"; page = "streaming" } }
                            )
                        }
                    }
                }
                // Search opens the same filter dialog as the other filter controls.
                TextButton({ filterDialog = true }, Modifier.align(Alignment.CenterStart).size(48.dp).semantics { contentDescription = "Search / Filters" }) { Text("Search") }
                Box(Modifier.align(Alignment.CenterEnd)) {
                    // Overflow menu for catalog, guide mode, captions, audio and fullscreen.
                    TextButton({ moreOpen = true }, Modifier.size(48.dp).semantics { contentDescription = "More" }) { Text("More") }
                    DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                        DropdownMenuItem(text = { Text("Catalog") }, onClick = { moreOpen = false; page = "catalog" })
                        // Toggles official-title listing in filtered().
                        DropdownMenuItem(text = { Text("Official guide") }, onClick = { moreOpen = false; officialGuide = !officialGuide })
                        DropdownMenuItem(text = { Text("Captions") }, onClick = { moreOpen = false; captionDialog = true })
                        DropdownMenuItem(text = { Text("Audio") }, onClick = { moreOpen = false; showAudio() })
                        // Fullscreen needs a selected channel.
                        DropdownMenuItem(text = { Text("Fullscreen") }, onClick = { moreOpen = false; selected?.let { enterFullscreen() } })
                    }
                }
            }
            // Active external source, with retry and source picker.
            tvEntries.firstOrNull { it.id == externalGuideId }?.let { entry ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        "${entry.name} · External",
                        modifier = Modifier.weight(1f),
                        color = Mint,
                        fontSize = 11.sp,
                    )
                    // Automatic retry: routes already tried are skipped.
                    TextButton({ openExternalChannel(entry, automatic = true) }, Modifier.semantics { contentDescription = "Try another source" }) { Text("Try another source") }
                    TextButton({ routeSourcesOpen = true }) { Text("Sources") }
                }
            }
            // A failed guide import is reported here until a later import succeeds.
            if (epgError.isNotBlank()) {
                Text(
                    EpgGuide.importNotice(epgError, programs.isNotEmpty()),
                    color = Color(0xFFFFCC80), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
            // An empty result offers a reset of every guide filter to its default, the same as
            // FilterReset.
            if (list.isEmpty()) {
                Text("No channels match these filters.", color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                // chooseLanguage also writes "all" to prefs.
                MiniAction("Reset filters") { tvCategory = "TODOS"; query = ""; category = "All"; country = "All"; region = "All"; onlyFavorites = false; onlyRecent = false; availability = "VERIFIED_PLAYABLE"; chooseLanguage("all") }
            } else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rows are keyed by channel id, so focus and state stay with the channel when the
                // list reorders.
                items(list.size, key = { list[it].id }) { index -> ChannelRow(list[index], this@MainActivity) }
            }
        }
    }

    /**
     * Plain read and write helpers for Boolean state holders.
     */
    private fun guidePaneFlag419(state: MutableState<Boolean>): Boolean = state.value
private fun guidePaneSetFlag420(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun guidePaneFlag422(state: MutableState<Boolean>): Boolean = state.value
private fun guidePaneSetFlag423(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun guidePaneFlag454(state: MutableState<Boolean>): Boolean = state.value
internal fun guidePaneSetFlag455(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun guidePaneFlag473(state: MutableState<Boolean>): Boolean = state.value
internal fun guidePaneSetFlag474(state: MutableState<Boolean>, z: Boolean) { state.value = z }

    /**
     * Both dismissal paths close the dialog by setting scheduleFor to null.
     */
    @Composable
    private fun ScheduleDialog(channel: Channel) {
        // Form state starts as the given channel, today's date and a 21:00–23:00 slot.
        // ScheduleConfirmButton validates it and writes errors into error.
        val selected = remember { mutableStateOf(channel) }
        val date = remember { mutableStateOf(LocalDate.now().toString()) }
        val start = remember { mutableStateOf("21:00") }
        val end = remember { mutableStateOf("23:00") }
        val error = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { scheduleFor = null },
            // Saving checks the entered date and times; a failure is shown below the fields.
            confirmButton = { ScheduleConfirmButton(this, selected, date, start, end, error) },
            dismissButton = { TextButton(onClick = { scheduleFor = null }) { Text("Close") } },
            title = { Text("Schedule recording") },
            text = {
                Column {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // One chip per channel; the chosen one is marked with a check.
                        channels.forEach { ch -> Action(if (scheduleDialogChannel486(selected).id == ch.id) "✓ ${ch.name}" else ch.name) { scheduleDialogSetChannel487(selected, ch) } }
                    }
                    OutlinedTextField(value = scheduleDialogDate489(date), onValueChange = { scheduleDialogSetText490(date, it) }, label = { Text("Local date yyyy-MM-dd") }, modifier = Modifier.fillMaxWidth().keyboardWhenFocused())
                    OutlinedTextField(value = scheduleDialogText492(start), onValueChange = { scheduleDialogSetText493(start, it) }, label = { Text("Start local time") }, modifier = Modifier.fillMaxWidth().keyboardWhenFocused())
                    OutlinedTextField(value = scheduleDialogText495(end), onValueChange = { scheduleDialogSetText496(end, it) }, label = { Text("End local time") }, modifier = Modifier.fillMaxWidth().keyboardWhenFocused())
                    // Shows the system zone that the entered local times are read in.
                    Text("Timezone: ${ZoneId.systemDefault()}\nNo authorized recorder. Schedule will be permission-blocked.")
                    Text(scheduleDialogError498(error), color = Color(0xffffcc80))
                }
            }
        )
    }
/**
 * Plain read and write helpers for the schedule dialog's state holders.
 */
internal fun scheduleDialogChannel486(state: MutableState<Channel>): Channel = state.value
internal fun scheduleDialogDate489(state: MutableState<String>): String = state.value
internal fun scheduleDialogText492(state: MutableState<String>): String = state.value
internal fun scheduleDialogText495(state: MutableState<String>): String = state.value
private fun scheduleDialogError498(state: MutableState<String>): String = state.value
internal fun scheduleDialogSetChannel487(state: MutableState<Channel>, value: Channel) { state.value = value }
internal fun scheduleDialogSetText490(state: MutableState<String>, value: String) { state.value = value }
internal fun scheduleDialogSetText493(state: MutableState<String>, value: String) { state.value = value }
internal fun scheduleDialogSetText496(state: MutableState<String>, value: String) { state.value = value }

    /**
     * Edits the EPG binding for one channel. The field starts from the saved binding, and saving
     * stores the text and reloads all bindings so guideKey sees them.
     */
    @Composable private fun EpgAssignDialog(channel: Channel) {
        // The text resets whenever another channel is edited.
        var value by remember(channel.id) { mutableStateOf(epgBindings[channel.id].orEmpty()) }
        // Any exception from requesting focus is ignored.
        LaunchedEffect(channel.id) { runCatching { initialFocus.requestFocus() } }
        AlertDialog(
            onDismissRequest = { epgAssign = null },
            title = { Text("EPG для «${channel.name}»", color = Color.White, fontSize = 20.sp) },
            text = {
                Column {
                    Text(
                        "Открой программу передачи в гиде — обычно URL с ?ch= или ?channel=. " +
                            "Можно вставить ссылку на JTV/XMLTV или id канала. Пусто — сброс, будет поиск по названию.",
                        color = MutedText,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it },
                        singleLine = true,
                        label = { Text("Ссылка на передачу в гиде или id канала") },
                        modifier = Modifier.focusRequester(initialFocus)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    store.saveEpgBinding(channel.id, value)
                    epgBindings = store.epgBindings()
                    epgAssign = null
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { epgAssign = null }) { Text("Отмена") } }
        )
    }

    // The pages, rows and dialog parts that App() composes.
    private val initialFocus = FocusRequester()

    /**
     * Reads the whole file into memory and parses it by importKind.
     */
    private fun readImport(uri: Uri): List<Any> {
        // A null stream makes !! throw. The App() import effect reports it as a failed import.
        val text = contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        // Anything other than "playlist" is parsed as a guide.
        return if (importKind == "playlist") M3u.parse(text) else EpgImport.parse(text)
    }

    // The weather preview plays on home while nothing else holds the frame.
    private fun loadHomeFrame(frame: HomeFrame, activity: MainActivity) { if (frame == HomeFrame.FOX) activity.startHomePreview() }

    // Station rows for the current radio filter (cached, else bundled) and the wider pool home search uses.
    private suspend fun loadRadioStations(activity: MainActivity, store: RadioStore): Pair<List<RadioStation>, List<RadioStation>> {
        // The radio filter saved in the store picks the cached rows.
        val filter = store.filter()
        // Falls back to the bundled rows when nothing is cached for this filter.
        val rows = store.cached(filter) ?: loadLocalRows(activity, filter)
        // The search pool is the rows, then favorites, then the bundled catalogue, keeping the
        // first entry per id.
        return rows to (rows + store.favorites() + BundledRadioCatalog.load(activity)).distinctBy { it.id }
    }

    /**
     * The radio state arguments are ignored; it recomputes the screen-on flag from the player.
     */
    private fun syncRadioPlayback(familyRadio: Boolean, activity: MainActivity, playbackState: Int, mediaId: String?) = activity.syncPlaybackScreen()

    /**
     * Wraps the state value in a new holder only because togglePlayback takes one.
     */
    private fun playRadioSelection(isPlaying: Boolean, activity: MainActivity, station: RadioStation?, fallback: RadioStation?, resumeAllowed: Boolean, playbackState: Int) =
        togglePlayback(isPlaying, activity, station, fallback, resumeAllowed, mutableIntStateOf(playbackState))

    /**
     * The result is whatever refreshHomeApps leaves in the holder; it starts as the unchanged
     * list.
     */
    private suspend fun resolveHomeApps(activity: MainActivity, apps: List<HomeApp>): List<HomeApp> =
        mutableStateOf(apps).also { refreshHomeApps(apps, activity, it) }.value

    /**
     * One guide row: number or ▶ for the selection, logo, name, a subtitle, and a favorite star.
     */
    @Composable private fun ChannelRow(channel: Channel, activity: MainActivity) {
        var focused by remember { mutableStateOf(false) }
        // The programme airing at guideClock on the channel's guide key; with no key the key is
        // "".
        val current = EpgGuide.current(programs, guideKey(channel).orEmpty(), guideClock)
        Row(
            Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }.background(if (focused) Color(0xFF254C50) else Panel)
                .clickable { activity.openGuideChannel(channel) }.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected channel shows ▶ instead of its number.
            Text(if (channel.id == selected?.id) "▶" else "${activity.number(channel)}", Modifier.width(36.dp), color = Mint, fontSize = 12.sp)
            TvChannelLogo(channel.logoUrl, channel.name)
            Column(Modifier.weight(1f)) {
                Text(channel.name, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Channels with routes list their providers instead of a schedule.
                Text(if (eligibleRoutes(channel.id).isNotEmpty()) "External · " + eligibleRoutes(channel.id).joinToString(" / ") { it.provider } else TvRules.schedule(current), color = Color.LightGray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The star toggles and persists the favorite, like the dashboard's handler.
            TextButton({ favorites = Rules.toggleFavorite(favorites, channel.id); store.prefs.edit().putStringSet("favorites", favorites).apply() }) { Text(if (channel.id in favorites) "★" else "☆") }
        }
    }

    /**
     * A labelled, horizontally scrolling row of options; the current value gets a ✓.
     */
    @Composable private fun FilterChoices(label: String, value: String, options: List<String>, choose: (String) -> Unit) = Column {
        Text(label, color = Color.LightGray, fontSize = 12.sp)
        // Every option is an Action, so it can be reached with the D-pad.
        Row(Modifier.horizontalScroll(rememberScrollState())) { options.forEach { Action(if (it == value) "✓ $it" else it) { choose(it) } } }
    }
    @Composable private fun FilterHeader() = OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().keyboardWhenFocused(), label = { Text("Search channel") }, singleLine = true)
    /**
     * Genre options come from every channel's comma-split groups, trimmed, non-blank, unique and
     * sorted, after "All".
     */
    @Composable private fun FilterCategory() = FilterChoices(getString(R.string.filter_genre), category, listOf("All") + channels.flatMap { it.group.split(",").map(String::trim) }.filter(String::isNotBlank).distinct().sorted()) { category = it }
    /**
     * Country options come from the channels' countries, unique and sorted.
     */
    @Composable private fun FilterCountry() = FilterChoices(getString(R.string.filter_country), country, listOf("All") + channels.map { it.country }.distinct().sorted()) { country = it }
    @Composable private fun FilterRegion() = FilterChoices("Region", region, listOf("All", "Puerto Rico", "USA", "Latin America", "Europe", "Asia", "Other")) { region = it }
    @Composable private fun FilterFavorites() = Row {
        Action("Favorites only: ${if (onlyFavorites) "ON" else "OFF"}") { onlyFavorites = !onlyFavorites }
        Action("Recent only: ${if (onlyRecent) "ON" else "OFF"}") { onlyRecent = !onlyRecent }
    }
    @Composable private fun FilterRow() = Column {
        // Language uses chooseLanguage, which persists at once.
        FilterChoices("Language", language, listOf("all") + channels.map { it.language }.distinct().sorted(), ::chooseLanguage)
        // The values match the health states compared in filtered().
        FilterChoices("Availability", availability, listOf("VERIFIED_PLAYABLE", "UNVERIFIED", "UNAVAILABLE", "All")) { availability = it }
    }
    /**
     * Restores every guide filter to its default, the same as the empty-list reset.
     */
    @Composable private fun FilterReset() = Action(getString(R.string.action_reset)) { tvCategory = "TODOS"; query = ""; category = "All"; country = "All"; region = "All"; onlyFavorites = false; onlyRecent = false; availability = "VERIFIED_PLAYABLE"; chooseLanguage("all") }

    @Composable private fun RouteSourcesTitle(entry: TvEntry) = Text("Sources · ${entry.name}")

    @Composable private fun NumberTitle(target: Channel) = Text("Channel number · ${target.name}")
    @Composable private fun NumberBody(number: String, failed: String, change: (String) -> Unit) = Column {
        // Only digits are kept, at most 4, so the value can reach 9999.
        OutlinedTextField(number, { change(it.filter(Char::isDigit).take(4)) }, Modifier.keyboardWhenFocused(), label = { Text("Number") }, singleLine = true)
        if (failed.isNotEmpty()) Text(failed, color = Color(0xFFFFCC80))
    }
    /**
     * Saves a number from 1 to 9999. It is not checked against other channels, so two channels can
     * share one; number sorting keeps their earlier order.
     */
    @Composable private fun NumberConfirm(number: String, activity: MainActivity, target: Channel, fail: (String) -> Unit) = TextButton({
        // Blank input parses to null and fails below.
        val value = number.toIntOrNull()
        // "0000" parses to 0, which is rejected.
        if (value == null || value < 1) fail("Enter a number from 1 to 9999")
        else { activity.store.prefs.edit().putInt("number:${target.id}", value).apply(); numberVersion++; numberFor = null }
    }) { Text(getString(R.string.settings_save)) }

    @Composable private fun RecordingsHeader() = Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Recordings", Modifier.weight(1f), color = Mint, fontSize = 21.sp)
        // Schedules for the selected non-radio channel, else the first non-radio channel. If there
        // is none, the dialog stays closed.
        Action("Schedule") { scheduleFor = selected?.takeIf { !it.radio } ?: channels.firstOrNull { !it.radio } }
    }
    /**
     * Integer division: 2,500,000 bytes shows as 2 MB.
     */
    @Composable private fun RecordingsSummary() = Text("${recordings.size} scheduled · about ${recordings.sumOf { it.estimatedBytes() } / 1_000_000} MB. No authorized recorder: nothing is recorded.", color = Color.LightGray, fontSize = 12.sp)
    @Composable private fun RecordingRow(recording: Recording) = Row(Modifier.fillMaxWidth().background(Panel).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(recording.title, color = Color.White, fontSize = 13.sp)
            // Each recording is shown in the zone it was scheduled in.
            Text(EpgGuide.time(Program(recording.channelId, recording.title, recording.start, recording.end), ZoneId.of(recording.zone)), color = Color.LightGray, fontSize = 11.sp)
            // Known blocked statuses get readable text; any other status is shown raw.
            Text(if (recording.status == "BLOCKED_PERMISSION") "Blocked: recording is not authorized for this channel" else if (recording.status == "UNSUPPORTED_RECORDER") "Blocked: no supported recorder on this device" else recording.status, color = Color(0xFFFFCC80), fontSize = 11.sp)
        }
        // Removing a recording saves the list at once.
        Action("Remove") { recordings = recordings - recording; store.saveRecordings(recordings) }
    }

    @Composable private fun LibraryHeader() = Column {
        Text(getString(R.string.library_title), color = Mint, fontSize = 21.sp)
        Text(getString(R.string.library_subtitle), color = Color.LightGray, fontSize = 12.sp)
        // The picker is limited to video and audio MIME types.
        Action(getString(R.string.library_import)) { mediaDocument.launch(arrayOf("video/*", "audio/*")) }
    }
    @Composable private fun LibraryEmpty() = Text(getString(R.string.library_empty), color = Color.LightGray)
    @Composable private fun LibraryRow(item: Pair<String, String>) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(item.second, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Action("Play") { tune(Channel(Rules.id(item.first), item.second, item.first)) }
        // Removing a file also deletes its saved resume position.
        Action(getString(R.string.library_remove)) { library = library - item; store.saveLibrary(library); store.prefs.edit().remove("resume:${Rules.id(item.first)}").apply() }
    }
    @Composable private fun LibraryFooter() = Text("${library.size} files · USB files are available through the system picker where supported.", color = Color.LightGray, fontSize = 11.sp)

    @Composable private fun AppsHeader() = Text("Apps and sources", color = Mint, fontSize = 21.sp)
    @Composable private fun AppsIntro() = Text("Official apps and sites open outside Family TV.", color = Color.LightGray, fontSize = 12.sp)
    /**
     * One service row from the bundled list. Open appears only with a package, and Website only
     * with a URL that passes Rules.safeStream.
     */
    @Composable private fun AppRow(rows: JSONArray, index: Int) {
        val row = rows.getJSONObject(index)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.optString("name"), color = Color.White, fontSize = 13.sp)
                Text(row.optString("detail"), color = Color.LightGray, fontSize = 11.sp)
            }
            // optString returns "" for a missing key, which hides the button.
            if (row.optString("package").isNotBlank()) Action("Open") { launchPackage(row.optString("package")) }
            // Unsafe or missing URLs get no website button.
            if (Rules.safeStream(row.optString("url"))) Action("Website") { external(row.optString("url")) }
        }
    }
    /**
     * Sets the consent sentinel. The dialog's confirm button sets importKind and opens the picker.
     */
    @Composable private fun AppsPlaylist() = Action("Import playlist") { notice = "playlist-consent" }
    /**
     * importKind is set before the picker opens, so the result is parsed as a guide.
     */
    @Composable private fun AppsGuide() = Action("Import XMLTV guide") { importKind = "epg"; importDocument.launch(arrayOf("*/*")) }
    @Composable private fun AppsRadio() = Row { Action("Family Radio") { page = "radio" }; Action("Family Mix") { openFamilyMix() } }
    @Composable private fun AppsSources() = Row { Action("TV catalog") { page = "catalog" }; Action("Discover") { page = "discovery" }; Action("Streaming") { page = "streaming" } }
    @Composable private fun AppsRoutes() = Column {
        Text("Channel links in official apps", color = Color.LightGray, fontSize = 12.sp)
        // Only entries with usable routes are listed, each labelled with its providers.
        tvEntries.filter { eligibleRoutes(it.id).isNotEmpty() }.forEach { entry -> Action("${entry.name} · ${eligibleRoutes(entry.id).joinToString(" / ") { it.provider }}") { openExternalChannel(entry) } }
    }
    @Composable private fun AppsDevices() = Row(verticalAlignment = Alignment.CenterVertically) {
        Action("YouTube in Brave") { openYouTubeInBrave() }
        Action("PIA VPN") { openPiaVpn() }
        // Read so the status line updates after onResume bumps the counter.
        vpnRefresh
        Text(if (vpnActive()) "VPN connected" else "VPN off", color = Color.LightGray, fontSize = 11.sp)
    }
    @Composable private fun AppsHelp() = Text("Apps that are not installed open their official website or store page.", color = Color.LightGray, fontSize = 11.sp)
    @Composable private fun AppsFooter() = Action("Home") { home() }

    @Composable private fun SettingsTop() = Text(getString(R.string.home_settings), color = Mint, fontSize = 21.sp)
    @Composable private fun SettingsSection() = Text(status.ifBlank { selected?.name.orEmpty() }, color = Color.LightGray, fontSize = 12.sp)
    @Composable private fun SettingsPlayback() = Row {
        // Each setting is written to prefs as it is toggled.
        Action("Start last channel: ${if (autoLaunch) "ON" else "OFF"}") { autoLaunch = !autoLaunch; store.prefs.edit().putBoolean("auto", autoLaunch).apply() }
        // The browser toggle switches between "default" and "brave".
        Action("Browser: $browser") { browser = if (browser == "default") "brave" else "default"; store.prefs.edit().putString("browser", browser).apply() }
        Action("Audio tracks") { showAudio() }
    }
    @Composable private fun SettingsCaptions() = Action("Captions: ${if (captionPreference.enabled) "ON" else "OFF"} · ${captionPreference.language}") { captionDialog = true }
    @Composable private fun SettingsGuide() = Column {
        healthVersion
        val checks = store.prefs.getBoolean("healthChecks", true)
        // Turning checks on or off also reschedules the health job and bumps healthVersion, so the
        // label redraws.
        Action("Channel checks: ${if (checks) "ON" else "OFF"}") { store.prefs.edit().putBoolean("healthChecks", !checks).apply(); ChannelHealthJob.schedule(this@MainActivity, !checks); healthVersion++ }
        channels.filter { !it.radio }.forEach { channel ->
            val disabled = store.prefs.getBoolean("disabled:${channel.id}", false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${number(channel)}  ${channel.name}", Modifier.weight(1f), color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Writes the "disabled:<id>" flag that filtered() and step() check.
                Action(if (disabled) "Off" else "On") { store.prefs.edit().putBoolean("disabled:${channel.id}", !disabled).apply(); healthVersion++ }
                Action("Number") { numberFor = channel }
                Action("EPG") { epgAssign = channel }
                Action("Record") { scheduleFor = channel }
            }
        }
    }
    @Composable private fun SettingsImport() = Column {
        Row { Action("Import playlist") { notice = "playlist-consent" }; Action("Import XMLTV guide") { importKind = "epg"; importDocument.launch(arrayOf("*/*")) } }
        if (epgError.isNotBlank()) Text(EpgGuide.importNotice(epgError, programs.isNotEmpty()), color = Color(0xFFFFCC80), fontSize = 11.sp)
    }
    @Composable private fun SettingsRadio() = Column {
        BraveAudioSettings()
        Action(getString(R.string.home_full_radio)) { page = "radio" }
    }
    /**
     * The personal country is saved immediately.
     */
    @Composable private fun SettingsFamily() = FilterChoices("Personal country", personalCountry, listOf("USA", "Puerto Rico", "Chile", "Brazil", "Other")) { personalCountry = it; store.prefs.edit().putString("personalCountry", it).apply() }
    @Composable private fun SettingsStorage() = Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${recordings.size} recordings · ${library.size} videos · ${programs.size} guide programs", color = Color.LightGray, fontSize = 12.sp)
        Action("Recordings") { page = "dvr" }
        Action(getString(R.string.library_title)) { page = "library" }
    }
    @Composable private fun SettingsAbout() = Text("Family TV · personal viewing only; no recording or redistribution.", color = Color.LightGray, fontSize = 11.sp)
    @Composable private fun SettingsFooter() = Action("Home") { home() }
}

// Adds the stations not yet among the favorites (newest 200 kept) and returns how many were added.
internal fun RadioStore.importLibrary(stations: List<RadioStation>): Int {
    // Favorites are read once, before the check.
    val current = favorites()
    // Only stations whose id is not yet a favorite count. For example, favorites [a, b] and
    // stations [b, c] add [c] and return 1.
    val added = stations.filter { station -> current.none { it.id == station.id } }
    // Nothing is written when no station is new. The combined list keeps its newest 200.
    if (added.isNotEmpty()) favorites((current + added).takeLast(200))
    // The count lets callers tell whether the favorites changed; the home dashboard re-reads them
    // when it is 1.
    return added.size
}
