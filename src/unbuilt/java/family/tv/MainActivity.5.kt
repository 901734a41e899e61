package family.tv

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.ui.TrackSelectionDialogBuilder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var store: Store
    lateinit var tvEntries: List<TvEntry>
    private lateinit var channelRoutes: List<ChannelRoute>
    private lateinit var guideHiddenIds: Set<String>
    private lateinit var routesByChannel: Map<String, List<ChannelRoute>>
    private lateinit var tvEntriesById: Map<String, TvEntry>
    private var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // SCREEN_ORIENTATION_UNSPECIFIED means no guide orientation has been remembered yet.
    private var guideOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    private var lastZap: Long? = null
    private var resumeVideo = false

    private fun channelNumber(byRequest: HashMap<Channel, Int>, editednum: Map<String, *>, c: Channel): Int {
        numberVersion
        // A saved "number:<id>" Int wins; otherwise the zero-based request index plus one, so
        // index 4 gives 5 and a channel missing from byRequest gives 0.
        return editednum["number:${c.id}"] as? Int ?: ((byRequest[c] ?: -1) + 1)
    }

    fun openGuideChannel(c: Channel) {
        val entry = tvEntries.firstOrNull { it.id == c.id }
        // Channels with external routes take precedence over channel pages, and both over tuning
        // directly; content checks gate the first two.
        if (entry != null && eligibleRoutes(entry.id).isNotEmpty()) {
            if (contentAllowed(c)) openExternalChannel(entry)
        } else if (entry != null && TvRules.channelPage(entry)) {
            if (!contentAllowed(c)) return
            player?.pause()
            resumeVideo = false
            val error = ProviderLauncher(this).open(entry, false, true)
            if (error.isNotBlank()) setNotice(error)
        } else {
            tune(c)
        }
    }

    fun eligibleRoutes(id: String): List<ChannelRoute> = routesByChannel[id].orEmpty()

    private fun openExternalChannel(entry: TvEntry, preferredProvider: String? = null, automatic: Boolean = false) {
        val nativeId = channelRoutes.firstOrNull {
            it.channelId == entry.id && it.type == ChannelRouteType.NATIVE_PLAYBACK
        }?.nativeChannelId
        val playable = channels.filter { nativeAllowed(it) && Catalog.health(store.prefs, it.id).state() == "VERIFIED_PLAYABLE" }
        val nativeFallback = ChannelRouteRules.nativeFirst(nativeId, playable.map { it.id }.toSet())
        // A verified-playable, allowed native stream is tuned in place of launching an external
        // provider.
        if (nativeFallback != null) {
            channels.firstOrNull { it.id == nativeFallback }?.let {
                tune(it)
                return
            }
        }
        player?.pause()
        resumeVideo = false
        externalGuideId = entry.id
        routeSourcesOpen = false
        // A manual open starts a fresh attempt set; automatic retries keep it, so each retry skips
        // providers already tried.
        if (!automatic) triedRoutes = emptySet()
        val preferred = preferredProvider ?: store.prefs.getString("channel.provider.${entry.id}", "").orEmpty()
        val attemptedBefore = if (automatic) triedRoutes else emptySet()
        val result = ChannelRouteRules.launch(
            ChannelRouteRules.ordered(eligibleRoutes(entry.id), preferred, attemptedBefore),
            ExternalChannelLauncher(this)::launch
        )
        // Attempts accumulate even on success, so a later automatic call moves on past them.
        triedRoutes = triedRoutes + result.attempts.map { it.first }
        if (result.launched != null) {
            lastRouteId = result.launched.id
            routeFailure = null
        } else {
            routeFailure = "Channel unavailable · ${ChannelRouteRules.failureReason(result)}"
            routeSourcesOpen = true
        }
    }

    fun guideKey(c: Channel): String? = EpgGuide.lookupId(c.id, c.epgId, epgBindings)

    private fun contentAllowed(c: Channel): Boolean =
        ContentPolicy.allowed(c) && programs.none { it.channelId == guideKey(c) && it.start <= Instant.now() && it.end > Instant.now() && !ContentPolicy.programAllowed(it.title) }

    private fun nativeAllowed(c: Channel): Boolean =
        (tvEntriesById[c.id]?.let(TvRules::native) ?: true) && contentAllowed(c)

    fun number(c: Channel): Int {
        numberVersion
        // A stored number overrides list position plus one; a channel not in channels gets 0,
        // because indexOf returns -1.
        return store.prefs.getInt("number:${c.id}", channels.indexOf(c) + 1)
    }

    private fun step(delta: Int) {
        // Local content: and file: playback has no neighbouring channel to step to.
        if (isLocal()) return
        // lastZap is only set once a switch actually happens, so rejected or no-op steps don't
        // restart the switch interval.
        val now = SystemClock.uptimeMillis(); if (!ViewingRules.maySwitch(lastZap, now)) return
        val visible = filtered(true)
        val playable = visible
            .filter { !store.prefs.getBoolean("disabled:${it.id}", false) && Catalog.health(store.prefs, it.id).state() != "UNAVAILABLE" }
            .map { it.id }.toSet()
        val next = ViewingRules.next(visible.map(Channel::id), selected?.id, delta, playable) ?: return
        if (next == selected?.id) return
        lastZap = now
        visible.first { it.id == next }.let(::tune)
    }

    private fun restorable(c: Channel): Boolean =
        (c.radio || UsaGuideRules.visible(c.id, c.country, guideHiddenIds)) && nativeAllowed(c) && ViewingRules.mayRestore(true, store.prefs.getBoolean("disabled:${c.id}", false), Catalog.health(store.prefs, c.id).state() == "UNAVAILABLE", Rules.safeStream(c.url))

    private fun isLocal(): Boolean = selected?.url?.let { it.startsWith("content:") || it.startsWith("file:") } == true

    internal fun selectForDeviceQa(channel: Channel, subtitles: List<MediaItem.SubtitleConfiguration> = emptyList()) {
        // Throws IllegalStateException on non-debuggable builds.
        check((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        tune(channel, subtitles)
    }

    private fun enterFullscreen() {
        // The guide orientation is captured only on the first entry to fullscreen; once already
        // fullscreen, the forced landscape would overwrite it.
        if (!viewer.fullscreen && !television) {
            guideOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
        page = "live"; guide = false; viewer = viewer.enter(SystemClock.uptimeMillis())
    }
    private var guideReturnsToVideo = false
    private fun openGuide(returnToVideo: Boolean = true) { viewer = ViewerState(); guide = true; page = "live"; guideReturnsToVideo = returnToVideo }
    private fun home() { viewer = ViewerState(); page = "home"; guide = true }
    private fun back() {
        when {
            viewer.fullscreen && viewer.overlay -> viewer = viewer.back()
            // Returning to the guide with returnToVideo false makes the next back go home instead
            // of looping into fullscreen.
            viewer.fullscreen -> openGuide(false)
            // Radio has no video to return to, so back goes home.
            page == "live" && guideReturnsToVideo && selected?.radio != true -> enterFullscreen()
            else -> home()
        }
    }
    fun windowMode(fullscreen: Boolean) {
        // On television the orientation is left to the system.
        if (!television) {
            requestedOrientation = if (fullscreen) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else if (guideOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                originalOrientation
            } else {
                guideOrientation
            }
        }
        // In fullscreen the content draws under the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, !fullscreen)
        val c = WindowCompat.getInsetsController(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) c.hide(WindowInsetsCompat.Type.systemBars()) else c.show(WindowInsetsCompat.Type.systemBars())
        syncPlaybackScreen()
    }

    fun syncPlaybackScreen() {
        val p = player
        // Media ids starting with "rb:" count as background radio.
        val backgroundRadio = p?.currentMediaItem?.mediaId?.startsWith("rb:") == true
        val activePlayback = p?.isPlaying == true
        // Radio buffering while still meant to play keeps the screen hold through reconnects.
        val radioRecovery = backgroundRadio && p != null && p.playWhenReady && p.playbackState == Player.STATE_BUFFERING
        val visible = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // Radio shown fullscreen does not count as foreground video.
        val foregroundVideo = viewer.fullscreen && !backgroundRadio
        val keepScreenOn = RadioContinuity.playbackScreenHold(
            visible = visible,
            backgroundRadio = backgroundRadio,
            activePlayback = activePlayback,
            radioRecovery = radioRecovery,
            foregroundVideo = foregroundVideo,
        )
        window.apply { if (keepScreenOn) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        Log.i("FamilyRadioPower", RadioContinuity.event(if (keepScreenOn) "screen_hold" else "screen_release", activePlayback || radioRecovery, p?.playbackState ?: Player.STATE_IDLE, visible))
    }

    private fun showAudio() {
        val p = player ?: return
        if (p.currentTracks.groups.none { it.type == C.TRACK_TYPE_AUDIO }) return setNotice("Audio tracks not available")
        audioDialog = true
        TrackSelectionDialogBuilder(this, "Audio tracks", p, C.TRACK_TYPE_AUDIO).build().apply {
            // Dismissing the dialog shows the overlay again, timed from the dismissal.
            setOnDismissListener { audioDialog = false; viewer = viewer.show(SystemClock.uptimeMillis()) }
            show()
        }
    }

    @Throws(JSONException::class)
    internal fun viewingEvidence(): JSONObject {
        val p = player
        val insets = ViewCompat.getRootWindowInsets(window.decorView)
        val liveWindowStartMs = runCatching {
            // getWindow throws on an empty timeline or a stale index, so any failure reports
            // C.TIME_UNSET.
            p?.let { it.currentTimeline.getWindow(it.currentMediaItemIndex, Timeline.Window()).windowStartTimeMs } ?: C.TIME_UNSET
        }.getOrDefault(C.TIME_UNSET)
        val captionTracks = JSONArray()
        for (option in captionOptions) {
            captionTracks.put(JSONObject().put("language", option.language).put("label", option.label).put("selected", option.selected))
        }
        // put with a null value removes the key, so channelId, channelName and the external ids
        // are left out when unset; playbackError uses JSONObject.NULL to keep its key.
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

}
