package family.tv

import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import family.tv.brave.BraveAudioSession
import family.tv.brave.RadioOwnership
import family.tv.musicvision.HomeVisualPolicy
import family.tv.musicvision.MusicVisionPlayerHost

class MainActivity : ComponentActivity() {
private lateinit var store: Store
private var controllerFuture: ListenableFuture<MediaController>? = null
private var tvEntries: List<TvEntry> = emptyList()
    private var previous: Channel? = null
    private var resumeVideo = false
    private var guideReturnsToVideo = false
    private var leftDuringBrave = false
    private var feedbackUntil = 0L
    private var guideHiddenIds: Set<String> = emptySet()
    private val healthListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> healthVersion++ }
private var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
private var guideOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * Pauses only a playing item whose media id starts with "rb:", and registers a callback that
     * restarts it when the suspension ends; with no player nothing happens.
     */
    private fun pauseRadioForBrave() {
        val player = player ?: return
        if (player.isPlaying && player.currentMediaItem?.mediaId?.startsWith("rb:") == true) {
            // Resume the radio stream later only if it is still the current item and stopped.
            BraveAudioSession.noteSuspension {
                if (player.currentMediaItem?.mediaId?.startsWith("rb:") == true && !player.isPlaying) player.play()
            }
            player.pause()
        }
    }

override fun onStart() {
        super.onStart()
        val player = player
        val media = player?.currentMediaItem?.mediaId
        // A requested resume is used once: resumeVideo is cleared so a later start does not replay
        // it.
        if (player != null && HomeVisualPolicy.resumeRequested(
                media,
                resumeVideo,
                selected?.radio == true,
            )
        ) {
            player.play(); resumeVideo = false; syncPlaybackScreen()
            return
        }
        // The weather preview never keeps a pending resume across a start.
        if (media == "family-home-fox-weather-preview") resumeVideo = false
        syncPlaybackScreen()
    }

    override fun onStop() {
        // Leaving while a Brave session or radio ownership is active is recorded for later
        // handling.
        if (BraveAudioSession.current != null || RadioOwnership.active) leftDuringBrave = true
        // Radio keeps playing in the background; only non-radio playback is saved and paused.
        if (selected?.radio != true) {
            // playWhenReady is read before pause(), which sets it to false; reading it afterwards
            // would always skip the resume.
            resumeVideo = HomeVisualPolicy.resumeRequested(
                player?.currentMediaItem?.mediaId,
                player?.playWhenReady == true,
                selected?.radio == true,
            ); saveResume(); player?.pause()
        }
        super.onStop(); syncPlaybackScreen()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("externalGuideId", externalGuideId)
        outState.putString("externalRouteId", lastRouteId)
        outState.putStringArrayList("externalTried", ArrayList(triedRoutes))
        outState.putString("guideQuery", query)
        outState.putString("tvCategory", tvCategory)
        outState.putString("page", page)
        outState.putBoolean("guide", guide)
        outState.putBoolean("fullscreen", viewer.fullscreen)
        outState.putBoolean("guideReturn", guideReturnsToVideo)
        // Resume if the policy wants it now, or if a pending resume exists for any item other than
        // the weather preview.
        outState.putBoolean(
            "resumeVideo",
            HomeVisualPolicy.resumeRequested(
                player?.currentMediaItem?.mediaId,
                player?.playWhenReady == true,
                selected?.radio == true,
            ) ||
                (resumeVideo && player?.currentMediaItem?.mediaId != "family-home-fox-weather-preview"),
        )
        outState.putInt("originalOrientation", originalOrientation)
        outState.putInt("guideOrientation", guideOrientation)
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Fullscreen window mode is applied again each time focus returns.
        super.onWindowFocusChanged(hasFocus); if (hasFocus && viewer.fullscreen) windowMode(true)
    }

    override fun onDestroy() {
        MusicVisionPlayerHost.release()
        store.prefs.unregisterOnSharedPreferenceChangeListener(healthListener)
        controllerFuture?.let(MediaController::releaseFuture); player = null; super.onDestroy()
    }

    /**
     * Only content: items get a resume position, keyed by Rules.id of the URI.
     */
    private fun saveResume() {
        val uri = player?.currentMediaItem?.localConfiguration?.uri?.toString()
            ?.takeIf { it.startsWith("content:") } ?: return
        store.prefs.edit().putLong("resume:${Rules.id(uri)}", player?.currentPosition ?: 0L).apply()
    }

    /**
     * External route state is cleared first, even when the channel is then rejected.
     */
    private fun tune(channel: Channel, subtitles: List<MediaItem.SubtitleConfiguration> = emptyList()) {
        externalGuideId = null
        lastRouteId = null
        triedRoutes = emptySet()
        if (!contentAllowed(channel)) { notice = "Content excluded by the family preference."; return }
        val tvReview = tvEntries.firstOrNull { it.id == channel.id }
        // A channel with a TV entry plays here only when its route, given its current health, is
        // "DIRECT".
        if (tvReview != null && TvRules.route(tvReview, Catalog.health(store.prefs, tvReview.id).state()) != "DIRECT") {
            notice = "Channel is not verified for direct playback. Use the official provider."
            return
        }
        val target = player ?: run { notice = "Player is starting. Try again."; return }
        // Runs before setMediaItem so the saved position belongs to the outgoing item.
        saveResume()
        playbackError = null
        // Re-tuning the channel already loaded keeps its item and position and only resumes it.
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
            // Seeking before prepare starts local content at its saved position, or 0 when none is
            // saved.
            if (channel.url.startsWith("content:")) target.seekTo(store.prefs.getLong("resume:${Rules.id(channel.url)}", 0L))
            target.prepare()
        }
        // An idle player, for example after an error, needs prepare again before play.
        if (target.playbackState == Player.STATE_IDLE) target.prepare()
        target.play()
        if (!channel.radio && !viewer.fullscreen) { page = "live"; guide = true }
        // Content items show only the name; others show the number, two spaces, then the name.
        feedback = "${if (channel.url.startsWith("content:")) "" else "${number(channel)}  "}${channel.name}"
        feedbackUntil = SystemClock.uptimeMillis() + 2200
        if (!channel.url.startsWith("content:")) store.prefs.edit().putString("last", channel.id).apply()
        // Most recent first, no duplicates, at most 20: recent [b, a] after tuning a becomes [a,
        // b].
        recent = (listOf(channel.id) + recent).distinct().take(20)
        store.prefs.edit().putString("recent", recent.joinToString("|")).apply()
    }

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

    private fun filtered(forZapping: Boolean = false): List<Channel> {
        @Suppress("UNUSED_VARIABLE")
        val refresh = healthVersion + guideClock.let { 0 }
        val prefs = store.prefs
        val values = prefs.all
        // Any stored "number:" key switches the default ordering to channel numbers.
        val numbered = values.keys.any { it.startsWith("number:") }
        val firstIndexByChannel = HashMap<Channel, Int>(channels.size)
        // putIfAbsent keeps the earliest index when equal channels appear twice.
        channels.forEachIndexed { index, channel -> firstIndexByChannel.putIfAbsent(channel, index) }
        val officialTitles = tvEntries.asSequence()
            .filter { TvRules.channelPage(it) || eligibleRoutes(it.id).isNotEmpty() }
            .map { it.id }
            .toHashSet()
        // Radio skips the USA guide visibility check; non-native channels appear only outside
        // zapping, with an official title and allowed content.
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
        val scoped = Rules.filter(base, language, country, category, query, favorites, onlyFavorites)
        // Zapping and custom numbers sort by number, and the recent filter keeps recent order.
        // Otherwise channels with a verified route come first, then verified playable ones, then
        // the rest, with ties broken by number.
        return when {
            forZapping -> scoped.sortedBy { filteredChannelNumber(this, firstIndexByChannel, values, it) }
            onlyRecent -> scoped.sortedBy { recent.indexOf(it.id) }
            numbered -> scoped.sortedBy { filteredChannelNumber(this, firstIndexByChannel, values, it) }
            else -> scoped.sortedWith(
                compareBy<Channel> {
                    when {
                        eligibleRoutes(it.id).any(ChannelRouteRules::verified) -> 0
                        Catalog.health(prefs, it.id).state() == "VERIFIED_PLAYABLE" -> 1
                        else -> 2
                    }
                }.thenBy { filteredChannelNumber(this, firstIndexByChannel, values, it) },
            )
        }
    }
}
