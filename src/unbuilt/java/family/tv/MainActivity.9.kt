package family.tv

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import family.tv.brave.RadioOwnership
import family.tv.musicvision.MusicVisionPlayerHost
import family.tv.musicvision.TvSearchPlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var resumeVideo = false
    private var radioPausedForPreview = false
    private lateinit var store: Store
    private var tvEntriesById: Map<String, TvEntry> = emptyMap()

    @Composable
    private fun HomeDashboard() {
        val frame = homeFrame()
        val controller = player
        LaunchedEffect(controller, frame) {
            loadHomeFrame(frame, this@MainActivity)
        }
        // Bumped whenever a radio preference changes, so the radio data below reloads.
        var prefsRevision by remember { mutableIntStateOf(0) }
        val prefs = store.prefs
        DisposableEffect(prefs) {
            // Keys that do not start with "radio." are ignored, and so is a null key, which
            // Android passes when the preferences are cleared, so clearing does not trigger a
            // reload.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key != null && key.startsWith("radio.")) {
                    prefsRevision++
                }
            }
            // SharedPreferences keeps only a weak reference to listeners; the onDispose lambda
            // captures this one and keeps it reachable until unregistration.
            store.prefs.registerOnSharedPreferenceChangeListener(listener)
            onDispose { store.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        val radioStore = remember { RadioStore(store.prefs) }
        var stationRows by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
        var searchStations by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
        // Runs once on first composition with revision 0, then again after each radio preference
        // change. The first list feeds the station rows, the second the search results.
        LaunchedEffect(prefsRevision) {
            val pair = withContext(Dispatchers.IO) { loadRadioStations(this@MainActivity, radioStore) }
            stationRows = pair.first
            searchStations = pair.second
        }
        SideEffect { NavigationTrace.stage("compose-home") }
        // Keyed on the revision so the last station and the favorites are read again after a radio
        // preference change instead of staying cached.
        val station = remember(prefsRevision) { radioStore.last() }
        val favoriteStations = remember(prefsRevision) { radioStore.favorites() }
        // The player's playback state and current item, mirrored into Compose state.
        var playbackState by remember { mutableIntStateOf(player?.playbackState ?: Player.STATE_IDLE) }
        var mediaIdState by remember { mutableStateOf(player?.currentMediaItem?.mediaId) }
        val listenerPlayer = player
        DisposableEffect(listenerPlayer) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    playbackState = state
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    mediaIdState = mediaItem?.mediaId
                }
            }
            // The listener reports only later changes, so the current state is copied right after
            // subscribing, covering changes made before this effect ran.
            player?.addListener(listener)
            playbackState = player?.playbackState ?: Player.STATE_IDLE
            mediaIdState = player?.currentMediaItem?.mediaId
            onDispose { player?.removeListener(listener) }
        }
        val resolvedStation = RadioSession.resolve(
            mediaIdState, favoriteStations, stationRows, searchStations,
            listOfNotNull(station, RadioSession.remembered())
        )
        val shownStation = RadioSession.displayStation(
            mediaIdState, station, favoriteStations, stationRows,
            searchStations, listOfNotNull(RadioSession.remembered())
        )
        val familyRadio = RadioSession.isFamilyRadio(mediaIdState)
        val playing = RadioSession.isPlaying(mediaIdState, isPlaying())
        val status = RadioSession.status(
            mediaIdState, isPlaying(), playbackState, playbackError, "PAUSED / STOPPED"
        )
        // Relaunched whenever the loaded item, the family-radio flag or the playback state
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
        // Starts with the full list so the app rows render before resolveHomeApps finishes, then
        // takes its result.
        var homeApps by remember { mutableStateOf(apps) }
        LaunchedEffect(apps) {
            homeApps = resolveHomeApps(this@MainActivity, apps)
        }
        // A library item is offered for resuming only while its file still has a persisted read grant.
        val resumeRows = library.mapNotNull { (uri, title) ->
            val position = store.prefs.getLong("resume:" + Rules.id(uri), 0L)
            val persisted = contentResolver.persistedUriPermissions
            // The grant is matched by comparing URI strings exactly; items without a matching read
            // grant are dropped by mapNotNull.
            val granted = persisted.any { it.isReadPermission && it.uri.toString() == uri }
            if (HomeRules.resumable(uri, position, granted)) HomeResume(Rules.id(uri), title, position) else null
        }
        val rules = HomeRules
        val selectedChannel = selected
        val selectedId = selectedChannel?.id
        val selectedRadio = selectedChannel?.radio == true
        val selectedNative = selectedChannel != null && nativeAllowed(selectedChannel) &&
            channels.any { it.id == selectedChannel.id }
        val hasExternalGuide = externalGuideId != null
        val mediaId = player?.currentMediaItem?.mediaId
        rules.showPreview(
            selectedId,
            selectedRadio,
            selectedNative,
            hasExternalGuide,
            mediaId,
            player?.playbackState in listOf(Player.STATE_READY, Player.STATE_BUFFERING),
            playbackError != null,
        )
        val guideChannels = filtered()
        val guidePrograms = programs
        val clock = guideClock
        val guideTargetId = externalGuideId ?: selected?.id
        val favoriteChannelIds = favorites
        val stationList = stationRows
        val favoriteStationIds = favoriteStations.map { it.id }.toSet()
        val appRows = homeApps
        // Read so the dashboard recomposes when the VPN status is refreshed.
        vpnRefresh
        val vpnActive = vpnActive()
        // Ids missing from channels are dropped. Order follows recent, then radio and disallowed
        // channels are removed and at most 5 are kept.
        val recentChannels = recent.mapNotNull { id -> channels.firstOrNull { it.id == id } }
        val recentRows = recentChannels.filter { !it.radio && contentAllowed(it) }
                .take(5)
        val searchResults = searchStations
        val bindings = epgBindings
        val entry = externalGuideId?.let { tvEntriesById[it] }
        val entryName = entry?.name
        val channelNumber: (Channel) -> Int = { c -> number(c) }
        // For example, two routes with providers A and B give "External / A / B".
        val channelLabel: (Channel) -> String = { c -> if (eligibleRoutes(c.id).isNotEmpty()) ("External / " + eligibleRoutes(c.id).joinToString(" / ") { route -> route.provider }) else "No EPG information" }
        val onGuideChannel: (Channel) -> Unit = { c -> openGuideChannel(c)
                    page = "home" }
        val onToggleFavorite: (Channel) -> Unit = { c -> favorites = Rules.toggleFavorite(favorites, c.id)
                    store.prefs.edit().putStringSet("favorites", favorites).apply() }
        // Clicking the station that is already loaded toggles play/pause; any other station starts playing.
        val onStationClick: (RadioStation) -> Unit = { clicked -> val matches = RadioSession.matches(player?.currentMediaItem?.mediaId, clicked.id)
                    when {
                        matches && player?.isPlaying == true -> player?.pause()
                        // A matching station in STATE_IDLE has no prepared media, so play() alone
                        // would not start it; it is loaded again instead.
                        matches -> if (player?.playbackState == Player.STATE_IDLE) {
                            homePlayRadio(clicked)
                        } else {
                            player?.play()
                        }
                        else -> homePlayRadio(clicked)
                    } }
        // Favorites are read again only when importLibrary returns 1; otherwise the list captured
        // at composition is passed on.
        val onStationPlayed: (RadioStation) -> Unit = { picked -> var updated = favoriteStations
                    if (radioStore.importLibrary(listOf(picked)) == 1) updated = radioStore.favorites()
                    RadioSession.remember(picked, updated) }
        val onPlayRadio: () -> Unit = { playRadioSelection(playing, this@MainActivity, resolvedStation, shownStation, familyRadio, playbackState) }
        // Clearing the flag keeps radio from resuming after a preview ends.
        val onStopRadio: () -> Unit = { radioPausedForPreview = false
                    MusicVisionPlayerHost.release()
                    RadioOwnership.userStopped()
                    if (familyRadio) {
                        player?.pause()
                        player?.stop()
                    }
                    RadioSession.clearRemembered() }
        // These two ids skip the package lookup and the website fallback.
        val onOpenApp: (HomeApp) -> Unit = { app -> if (app.id == "vpn") {
                        openPiaVpn()
                    } else if (app.id == "youtube") {
                        openYouTubeInBrave()
                    } else {
                        // Playback is paused and resumeVideo cleared before leaving, so returning
                        // to this screen does not restart the video.
                        player?.pause()
                        resumeVideo = false
                        // Prefer the TV launcher, then the regular launcher, then the app's website.
                        val intent = app.packages.firstNotNullOfOrNull { packageName ->
                            packageManager.getLeanbackLaunchIntentForPackage(packageName)
                                ?: packageManager.getLaunchIntentForPackage(packageName)
                        }
                        if (intent != null) {
                            // If the launch throws, for example because the activity cannot be
                            // found, the app's website opens instead.
                            runCatching { startActivity(intent) }.onFailure { external(app.url) }
                        } else {
                            external(app.url)
                        }
                    } }
        // Nothing happens if no library entry has this id any more.
        val onResume: (HomeResume) -> Unit = { resume -> library.firstOrNull { Rules.id(it.first) == resume.id }?.let { (uri, title) -> tune(Channel(Rules.id(uri), title, uri)) } }
        val onOpenSettings: () -> Unit = { page = "settings" }
        val onOpenGuide: () -> Unit = { page = "live"
                    guide = true }
        val onOpenRadio: () -> Unit = { page = "radio" }
        // Row header taps open the full page behind the row.
        val onRowHeader: (String) -> Unit = { name -> when (name) {
                        "Biblioteca" -> page = "library"
                        "Recientes" -> { onlyRecent = true
                            page = "live"
                            guide = true }
                        "Apps" -> page = "apps"
                        "Favoritos" -> page = "catalog-favorites"
                        "Streaming" -> page = "streaming"
                        else -> Unit
                    } }
        val playerPane: @Composable () -> Unit = { PlayerPane(Modifier.fillMaxSize()) { page = "live"
                        guide = true } }
        val onRouteSources: () -> Unit = { routeSourcesOpen = true }
        val onOpenExternalGuide: () -> Unit = { externalGuideId?.let { tvEntriesById[it] }?.let { openExternalChannel(it, fromGuide = true) } }
        val onOpenVpn: () -> Unit = { openPiaVpn() }
        val onOpenChannel: (Channel) -> Unit = { channel -> openGuideChannel(channel) }
        val onFamilyMix: () -> Unit = { openFamilyMix() }
        // The TV search playback is closed before switching to the musicvision page.
        val onMusicVision: () -> Unit = { TvSearchPlayback.close(store.prefs)
                    page = "musicvision" }
        val onGoogleSearch: (String) -> String = { q -> openGoogleTvSearch(q) }
        ThreePanelHome(guideChannels, guidePrograms, clock, guideTargetId, favoriteChannelIds, channelNumber, channelLabel, onGuideChannel, onToggleFavorite, stationList, shownStation, playing, status, favoriteStationIds, onStationClick, onStationPlayed, onPlayRadio, onStopRadio, appRows, resumeRows, onOpenApp, onResume, onOpenSettings, onOpenGuide, onOpenRadio, onRowHeader, playerPane, entryName, onRouteSources, onOpenExternalGuide, vpnActive, onOpenVpn, recentRows, onOpenChannel, onFamilyMix, onMusicVision, searchResults, onGoogleSearch, bindings)
    }
}
