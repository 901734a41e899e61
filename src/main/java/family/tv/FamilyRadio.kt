/*
 * Drives a TV radio screen around a shared media3 Player and one SharedPreferences. The tab state
 * picks one of three screens: MusicVisionScreen, DiscoverStations for "DESCUBRIR"/"MIS EMISORAS",
 * or RadioTunerScreen for every other tab. Counters such as refreshRequest, moreRequest,
 * discoverRequest and tunerRequest serve as LaunchedEffect keys, so bumping one starts the
 * matching load, page, search or tab switch. Player callbacks write through the MutableState
 * objects handed to FamilyRadioPlayerListener. Personal stations are kept as text under
 * "radio.personal.v1": callers load the directory, change it, then persist it, which bumps a
 * revision that recomputes the personal list.
 */
package family.tv

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import family.tv.brave.RadioOwnership
import family.tv.musicvision.MusicVisionScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * tunerRequest only has an effect when its value changes to something other than 0, and tunerTab
 * is applied only at that moment. onBack runs before playback is stopped in the tuner's stop
 * action. onTabChange is forwarded to the immersive callbacks and to the tuner screen.
 */
@Composable
fun FamilyRadio(
    player: Player?,
    prefs: SharedPreferences,
    onSelected: (RadioStation) -> Unit,
    onHome: () -> Unit,
    onOpenExternal: (String) -> Unit,
    tunerRequest: Int = 0,
    tunerTab: String = "RADIO DIAL",
    onTabChange: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
) {
    // The store is rebuilt when prefs changes, but the states below read it only once, on first
    // composition, so they keep their old values after a prefs swap.
    val store = remember(prefs) {
        RadioStore(prefs)
    }
    val repository = remember {
        RadioRepository()
    }
    val context = LocalContext.current
    var filter by remember {
        mutableStateOf(store.filter())
    }
    // Only tab and pendingTabFocus are saveable, so they survive recreation while everything else
    // starts over. The tab always starts on "RADIO DIAL"; tunerTab is applied only through the
    // tunerRequest effect.
    var tab by rememberSaveable {
        mutableStateOf("RADIO DIAL")
    }
    var rows by remember {
        mutableStateOf(emptyList<RadioStation>())
    }
    var favorites by remember {
        mutableStateOf(store.favorites())
    }
    // Kept as a MutableState object, not only as a delegate, because the same object is handed to
    // FamilyRadioPlayerListener, which can change it from player callbacks. failedState,
    // playbackErrorState, the playing, state and mediaId states and personalTick are shared the
    // same way.
    val currentState = remember {
        mutableStateOf(store.last())
    }
    var current by currentState
    val failedState = remember {
        mutableStateOf(emptySet<String>())
    }
    var failed by failedState
    var loading by remember {
        mutableStateOf(false)
    }
    var discoveryError by remember {
        mutableStateOf<String?>(null)
    }
    var refreshReason by remember {
        mutableStateOf<String?>(null)
    }
    val playbackErrorState = remember {
        mutableStateOf<String?>(null)
    }
    var playbackError by playbackErrorState
    var cached by remember {
        mutableStateOf(false)
    }
    // Incrementing this key re-runs the directory load even when the keyed filter fields are
    // unchanged.
    var refreshRequest by remember {
        mutableIntStateOf(0)
    }
    // Zero means no request yet; the paging effect returns at once for 0.
    var moreRequest by remember {
        mutableIntStateOf(0)
    }
    // Filter that the current rows and nextOffset belong to. The paging effect compares it after a
    // fetch so that it drops a page for a filter that has since changed.
    var activeFilter by remember {
        mutableStateOf(filter)
    }
    var nextOffset by remember {
        mutableIntStateOf(0)
    }
    var hasMore by remember {
        mutableStateOf(false)
    }
    val playingState = remember {
        mutableStateOf(player?.isPlaying == true)
    }
    var playing by playingState
    val playbackState = remember {
        mutableIntStateOf(player?.playbackState ?: Player.STATE_IDLE)
    }
    var state by playbackState
    val mediaIdState = remember {
        mutableStateOf(player?.currentMediaItem?.mediaId)
    }
    var mediaId by mediaIdState
    // Decides whether the plain buffering timeout applies to the item the player has loaded.
    val active = RadioSession.isFamilyRadio(mediaId)
    // A local playback error overrides the status derived from the player.
    val statusText = playbackError ?: RadioSession.status(mediaId, playing, state)
    val scope = rememberCoroutineScope()
    // A blank targetId means no try-before-save session is running.
    val probe = remember {
        mutableStateOf(ProbeSession())
    }
    val probeStation = remember {
        mutableStateOf<RadioStation?>(null)
    }
    // Bumped by persistDirectory and can also be bumped by the player listener; it is the key that
    // recomputes personal.
    val personalTick = remember {
        mutableIntStateOf(0)
    }
    var personalRevision by personalTick
    var discoverResults by remember {
        mutableStateOf(emptyList<RadioStation>())
    }
    var discoverMessage by remember {
        mutableStateOf("Busque una emisora o pegue su enlace. Probar no la guarda.")
    }
    var discoverQuery by remember {
        mutableStateOf(WorldwideQuery())
    }
    var discoverRequest by remember {
        mutableIntStateOf(0)
    }
    var discoverHasMore by remember {
        mutableStateOf(false)
    }
    // Incremented only when a first page of search results is not empty, so DiscoverStations can
    // react to the change.
    var focusResults by remember {
        mutableIntStateOf(0)
    }
    // A non-blank value makes saveProbe replace the stream of that personal station instead of
    // adding a new entry.
    var replaceId by remember {
        mutableStateOf("")
    }

    // Reads prefs fresh on each call, and a missing key gives an empty string. Callers change the
    // returned directory and must call persistDirectory, or the change is lost.
    fun loadDirectory(): PersonalDirectory = PersonalDirectory(prefs.getString("radio.personal.v1", "") ?: "")

    // apply() writes in the background. The revision bump (for example 3 to 4) makes personal
    // re-read the key on the next composition.
    fun persistDirectory(directory: PersonalDirectory) {
        prefs.edit().putString("radio.personal.v1", directory.text()).apply()
        personalRevision += 1
    }

    // Recomputed only when the revision or prefs changes; a write to the key that bumps neither is
    // not seen here.
    val personal = remember(personalRevision, prefs) {
        loadDirectory().stations()
    }

    // Back from MusicVision, Discover or My Stations returns to the dial; back from the dial,
    // Favorites or any other tab leaves through onHome.
    BackHandler {
        if (tab != "MUSICVISION" && tab != "DESCUBRIR" && tab != "MIS EMISORAS") {
            onHome()
        } else {
            tab = "RADIO DIAL"
        }
    }

    // Re-runs when the player instance changes. The state is resynced because the player may have
    // changed while no listener was attached.
    DisposableEffect(player) {
        val listener = FamilyRadioPlayerListener(player, playingState, playbackState, mediaIdState, playbackErrorState, probe, prefs, personalTick, currentState, failedState)
        player?.addListener(listener)
        playing = player?.isPlaying == true
        state = player?.playbackState ?: Player.STATE_IDLE
        mediaId = player?.currentMediaItem?.mediaId
        // Read straight from prefs; an empty or malformed "radio.last" makes JSONObject or decode
        // throw, and runCatching turns that into null.
        val last = runCatching {
            RadioStore.decode(JSONObject(prefs.getString("radio.last", "").orEmpty()))
        }.getOrNull()

        // If the last station no longer passes ContentPolicy and the player still holds it as
        // "rb:<id>", playback is stopped.
        if (last != null && !ContentPolicy.allowed(last.name, listOf(last.tags), last.id)) {
            if (player != null && player.currentMediaItem?.mediaId == "rb:${last.id}") {
                player.pause()
                player.stop()
            }
        }

        // Any loaded item that is not an "rb:" radio item, including no item at all (null compares
        // unequal to true), is paused when this effect runs.
        if (player?.currentMediaItem?.mediaId?.startsWith("rb:") != true) {
            player?.pause()
        }

        // A player already in error marks the current station as failed, so seek skips it.
        if (player?.playerError != null) {
            playbackError = "Station unavailable. Try SEEK or choose another station."
            current?.let {
                failed = failed + it.id
            }
        }
        onDispose {
            player?.removeListener(listener)
        }
    }

    // Only country, state, genre, countryChosen and refreshRequest restart this load; other
    // RadioFilter fields do not. Local plus cached rows are shown first, then page 0 from the
    // repository replaces them and is cached. For example, 3 local rows and no cache show 3 rows
    // with cached = true until the network page arrives.
    LaunchedEffect(filter.country, filter.state, filter.genre, filter.countryChosen, refreshRequest) {
        activeFilter = filter
        nextOffset = 0
        hasMore = false
        store.saveFilter(filter)
        loading = true
        discoveryError = null
        refreshReason = null
        // Snapshot, because filter can change while the effect is suspended.
        val requested = filter
        try {
            val localRows = withContext(Dispatchers.IO) {
                loadLocalRows(context, requested)
            }
            val savedRows = withContext(Dispatchers.IO) {
                store.cached(requested)
            }
            rows = RadioRules.unique(localRows + savedRows.orEmpty())
            // True when a saved list exists or there are rows to show at all.
            cached = savedRows != null || rows.isNotEmpty()
            val page = withContext(Dispatchers.IO) {
                repository.page(requested, 0)
            }
            // Once the network page arrives, cached rows are dropped and only local rows plus page
            // 0 remain.
            val merged = RadioRules.unique(localRows + page.stations)
            rows = merged
            nextOffset = page.nextOffset
            hasMore = page.hasMore
            cached = false
            withContext(Dispatchers.IO) {
                store.cache(requested, merged)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val reason = RadioRefresh.classify(error)
            refreshReason = reason
            // A failed refresh keeps the rows already shown, and the critical message appears only
            // when there is nothing to show.
            discoveryError = if (rows.isEmpty()) RadioRefresh.critical(reason) else null
        } finally {
            loading = false
        }
    }

    LaunchedEffect(moreRequest) {
        if (moreRequest == 0) return@LaunchedEffect
        loading = true
        discoveryError = null
        refreshReason = null
        // The filter and offset are captured before suspending, so a page is requested for the
        // state the user saw.
        val target = activeFilter
        val next = nextOffset
        try {
            val page = withContext(Dispatchers.IO) {
                repository.page(target, next)
            }
            // If the filter changed during the fetch, the page is dropped.
            if (activeFilter == target) {
                rows = RadioRules.unique(rows + page.stations)
                nextOffset = page.nextOffset
                hasMore = page.hasMore
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            refreshReason = RadioRefresh.classify(error)
            if (rows.isEmpty()) discoveryError = RadioRefresh.critical(refreshReason!!)
            // After a failure the load-more action stays available so the user can request the
            // page again.
            hasMore = true
        } finally {
            loading = false
        }
    }

    // A station that keeps buffering for 20 seconds is stopped.
    LaunchedEffect(mediaId, state, playing) {
        // Any change of mediaId, state or playing restarts this effect and cancels a pending
        // delay. The timeout therefore fires only when the keys stay unchanged for the whole 20 s,
        // and the player is checked again afterwards.
        probe.value = WorldwideRadio.observe(probe.value, mediaId, playing, false)
        // Probe branch: only when the probed item itself is buffering. It stops playback and marks
        // the try as not proven instead of marking the station failed.
        if (probe.value.targetId.isNotBlank() && mediaId == "rb:${probe.value.targetId}" && state == Player.STATE_BUFFERING) {
            delay(20_000L)
            if (player != null && player.playbackState == Player.STATE_BUFFERING && player.currentMediaItem?.mediaId == "rb:${probe.value.targetId}") {
                player.pause()
                player.stop()
                probe.value = probe.value.copy(
                    proven = false,
                    status = "Tiempo de espera agotado.",
                )
                discoverMessage = probe.value.status
            }
        }
        // Non-probe branch: the current station is added to failed so seek skips it.
        if (active && probe.value.targetId.isBlank() && state == Player.STATE_BUFFERING) {
            delay(20_000L)
            if (player != null && player.playbackState == Player.STATE_BUFFERING) {
                player.pause()
                player.stop()
                current?.let {
                    failed = failed + it.id
                }
                playbackError = "Connection timed out. Try SEEK or another station."
            }
        }
    }

    LaunchedEffect(discoverRequest) {
        if (discoverRequest == 0) return@LaunchedEffect
        val query = discoverQuery
        // An unresolved country sets a message and skips the network.
        if (query.unresolvedCountry()) {
            discoverMessage = "Ese pais no coincide con un codigo del directorio. Pruebe el nombre del pais en ingles o su codigo."
            return@LaunchedEffect
        }
        loading = true
        try {
            val found = withContext(Dispatchers.IO) {
                repository.searchWorldwide(query)
            }
            // Drops results if a newer query replaced this one. Offset 0 replaces the list and
            // later offsets are appended; with a limit of 20, the second page uses offset 20.
            if (discoverQuery == query) {
                discoverResults = if (query.offset == 0) found.stations else RadioRules.unique(discoverResults + found.stations)
                discoverHasMore = found.hasMore
                if (query.offset == 0 && found.stations.isNotEmpty()) {
                    focusResults += 1
                }
                discoverMessage = when {
                    found.stations.isEmpty() && query.offset == 0 -> "No hay emisoras publicas con esos datos."
                    query.city.isNotBlank() && query.name.isBlank() -> "Resultados reales del directorio. " + "La ciudad se busco en el nombre. Pruebe una emisora antes de guardarla."
                    else -> "Resultados reales del directorio. Pruebe una emisora antes de guardarla."
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            discoverMessage = RadioRefresh.critical(RadioRefresh.classify(error))
        } finally {
            loading = false
        }
    }

    // RadioOwnership is told about a different id before the policy check, even if the station is
    // then rejected. External stations only open a URL and never become current.
    fun play(station: RadioStation) {
        if (current?.id != station.id) RadioOwnership.stationChanged(station.id)
        if (!ContentPolicy.allowed(station.name, listOf(station.tags), station.id)) return
        if (station.external) {
            if (RadioRules.safeUrl(station.url)) onOpenExternal(station.url)
            return
        }
        if (player == null) {
            playbackError = "Player is starting. Try again."
            return
        }
        if (!RadioPlayback.play(player, station)) {
            playbackError = "Station unavailable. Try SEEK or choose another station."
            return
        }
        // On success, current, the saved last station, the session and onSelected are updated, and
        // the failure mark and probe are cleared.
        current = station
        store.saveLast(station)
        RadioSession.remember(station)
        onSelected(station)
        failed = failed - station.id
        playbackError = null
        probe.value = ProbeSession()
        probeStation.value = null
    }

    // Toggles by id. takeLast(200) keeps the newest: with 200 favorites, adding one drops the
    // oldest. Every toggle is persisted.
    fun favorite(station: RadioStation) {
        favorites = if (favorites.any { it.id == station.id }) {
            favorites.filter { it.id != station.id }
        } else {
            (favorites + station).takeLast(200)
        }
        store.favorites(favorites)
    }

    // Plays without calling store.saveLast or onSelected, so "radio.last" is unchanged.
    fun beginProbe(station: RadioStation) {
        if (!ContentPolicy.allowed(station.name, listOf(station.tags), station.id)) {
            discoverMessage = "Esa emisora no se puede reproducir."
            return
        }
        if (player == null || !RadioPlayback.canPlay(station)) {
            discoverMessage = "Formato no compatible."
            return
        }
        if (current?.id != station.id) RadioOwnership.stationChanged(station.id)
        // The first probe records the station playing before it; later probes keep that id.
        // Playing A, then probing B and C, leaves previousId as A.
        val previous = if (probe.value.targetId.isBlank()) current?.id ?: "" else probe.value.previousId
        probe.value = WorldwideRadio.startProbe(previous, station.id)
        probeStation.value = station
        if (!RadioPlayback.play(player, station)) {
            discoverMessage = "Could not play."
            probe.value = probe.value.copy(proven = false, status = "Could not play.")
            return
        }
        current = station
        RadioSession.remember(station)
        discoverMessage = "Connecting. Listening does not save the station."
    }

    // Looks the earlier station up in personal, then rows, then favorites; if it is not found,
    // playback stops.
    fun restoreProbe() {
        val previousId = probe.value.previousId
        probe.value = ProbeSession()
        probeStation.value = null
        val previous = personal.firstOrNull { it.id == previousId }?.toRadio()
            ?: rows.firstOrNull { it.id == previousId }
            ?: favorites.firstOrNull { it.id == previousId }
        if (previous != null) {
            play(previous)
        } else {
            player?.pause()
            player?.stop()
            discoverMessage = "Try canceled."
        }
    }

    fun previewLink(raw: String, replacing: String) {
        // Set before resolving so saveProbe can later replace that station's stream.
        replaceId = replacing
        scope.launch {
            loading = true
            discoverMessage = "Checking link."
            val link = try {
                withContext(Dispatchers.IO) {
                    resolveLink(raw)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any resolve failure becomes an INVALID link carrying a connection message.
                ResolvedLink(LinkKind.INVALID, "Connection error.")
            }
            loading = false
            // Only a DIRECT link with at least one stream is probed, and only its first stream is
            // used.
            if (link.kind == LinkKind.DIRECT && link.streams.isNotEmpty()) {
                val station = WorldwideRadio.draft("", link.streams.first(), link.codec, source = "Enlace")
                if (station == null) {
                    discoverMessage = "Formato no compatible."
                    return@launch
                }
                beginProbe(station.toRadio())
                return@launch
            }
            probe.value = probe.value.copy(proven = false, status = link.message)
            discoverMessage = link.message
        }
    }

    // Saving needs a probed station that WorldwideRadio.canSave accepts for the current mediaId.
    fun saveProbe(
        name: String,
        genre: String,
        country: String,
        stateName: String,
        city: String,
        language: String,
        addFavorite: Boolean,
    ) {
        val station = probeStation.value ?: return
        if (!WorldwideRadio.canSave(probe.value, mediaId)) {
            discoverMessage = "It has to play first. A reachable link is not enough."
            return
        }
        val directory = loadDirectory()
        val now = System.currentTimeMillis()
        val outcome = if (replaceId.isNotBlank()) {
            directory.replaceStream(replaceId, station.url, true, now)
        } else {
            // Blank fields fall back to the probed station's data. Codec defaults to "MP3", and
            // genre to the first tag: "jazz,blues" gives "jazz".
            val draft = WorldwideRadio.draft(
                name.ifBlank { station.name },
                station.url,
                station.codec.ifBlank { "MP3" },
                country.ifBlank { station.country },
                stateName.ifBlank { station.state },
                city,
                genre.ifBlank { station.tags.substringBefore(',') },
                language,
                station.logo,
                "",
                station.source.ifBlank { "Radio Browser" },
            )
            if (draft == null) {
                discoverMessage = "That link cannot be saved."
                return
            }
            directory.saveProven(draft, true, now)
        }
        if (outcome.saved) {
            val saved = outcome.station
            // A name the user typed is applied by an edit after saving, on both the replace and
            // the new-entry paths.
            if (saved != null && name.isNotBlank()) {
                directory.edit(
                    saved.id,
                    name,
                    genre.ifBlank { saved.genre },
                    country.ifBlank { saved.country },
                    stateName.ifBlank { saved.state },
                    city.ifBlank { saved.city },
                    language.ifBlank { saved.language },
                    now,
                )
            }
        }
        // Persisted whether or not the outcome was saved.
        persistDirectory(directory)
        val savedStation = outcome.station
        if (addFavorite && savedStation != null && favorites.none { it.id == savedStation.id }) {
            favorite(savedStation.toRadio())
        }
        // Cleared so the next save adds a new entry unless a new replace target is set.
        replaceId = ""
        discoverMessage = when {
            outcome.duplicate -> "That station is already in My Stations."
            outcome.saved -> "Saved to My Stations."
            else -> "Could not save."
        }
    }

    // The Favorites tab shows favorites narrowed by the panel filter derived from activeFilter;
    // any other tab shows the loaded rows.
    val manual = tab == "FAVORITOS"
    val dial = if (manual) {
        favorites.filter { RadioRules.matches(it, RadioRules.panelFilter(activeFilter)) }
    } else {
        rows
    }

    // Moves over whatever list is on screen, with failed ids passed along.
    fun seek(direction: Int) {
        RadioRules.next(dial, current?.id, direction, failed)?.let { play(it) }
    }

    // When the player switches items outside play(), current is matched from the probe station,
    // then personal, favorites, rows and finally the remembered session station.
    LaunchedEffect(mediaId, personal, favorites, rows, probeStation.value?.id) {
        val id = RadioSession.stationId(mediaId) ?: return@LaunchedEffect
        if (current?.id == id) return@LaunchedEffect
        val found = probeStation.value?.takeIf { it.id == id }
            ?: personal.firstOrNull { it.id == id }?.toRadio()
            ?: favorites.firstOrNull { it.id == id }
            ?: rows.firstOrNull { it.id == id }
            ?: RadioSession.remembered()?.takeIf { it.id == id }
        if (found != null) current = found
    }

    // Set by navigation and cleared by the tuner's callback once the focus is applied.
    var pendingTabFocus by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    var scrollTopRequest by remember {
        mutableIntStateOf(0)
    }

    // The target tab, scroll-to-top flag and focus tab come from TunerNavigation.dial().
    fun openDial() {
        val target = TunerNavigation.dial()
        NavigationTrace.start("dial")
        tab = target.tab
        if (target.scrollToTop) scrollTopRequest += 1
        pendingTabFocus = target.focusTab
        NavigationTrace.stage("state")
    }

    // Sending the same nonzero value again does nothing; callers must change it to switch the tab
    // again.
    LaunchedEffect(tunerRequest) {
        if (tunerRequest == 0) return@LaunchedEffect
        tab = tunerTab
        pendingTabFocus = tunerTab
    }

    // Each screen branch returns early, so only one screen is composed.
    if (tab == "MUSICVISION") {
        MusicVisionScreen(
            onBack = {
                openDial()
            },
            onTabChange = { next ->
                if (next == "RADIO DIAL") openDial() else {
                    pendingTabFocus = next
                    tab = next
                }
            },
            onHome = {
                NavigationTrace.start("home")
                onHome()
            },
            onImmersiveChange = onTabChange,
            onPlayingRadio = {
                player != null && player.isPlaying && mediaId?.startsWith("rb:") == true
            },
            onStationId = {
                current?.id ?: ""
            },
            onExit = onHome,
            onToggleRadio = {
                val station = current
                val radio = player?.currentMediaItem?.mediaId?.startsWith("rb:") == true
                if (player != null && player.isPlaying && radio) {
                    // A playing radio item is paused. A loaded, non-idle current station resumes.
                    // Otherwise the current station is started fresh through play().
                    player.pause()
                } else if (station != null && player != null && player.currentMediaItem?.mediaId == "rb:${station.id}" && player.playbackState != Player.STATE_IDLE) {
                    player.play()
                } else if (station != null) {
                    play(station)
                }
            },
            onVolumeUp = {
                if (player != null && player.currentMediaItem?.mediaId?.startsWith("rb:") == true) {
                    // Steps of 0.15 up to 1.0, then back to 0.30: 0.30, 0.45, 0.60, 0.75, 0.90,
                    // then 1.0 (capped from 1.05), then 0.30.
                    player.volume = if (player.volume >= 0.95f) 0.30f else (player.volume + 0.15f).coerceAtMost(1.0f)
                }
            },
            onRadioImmersiveChange = onTabChange,
            onPauseRadio = {
                if (player != null && player.isPlaying && player.currentMediaItem?.mediaId?.startsWith("rb:") == true) player.pause()
            },
            onPlayRadio = {
                if (player != null && player.currentMediaItem?.mediaId?.startsWith("rb:") == true && !player.isPlaying) player.play()
            },
        )
        return
    }

    if (tab == "DESCUBRIR" || tab == "MIS EMISORAS") {
        DiscoverStations(
            tab == "MIS EMISORAS",
            discoverResults,
            personal,
            loading,
            probe.value.status,
            discoverMessage,
            WorldwideRadio.canSave(probe.value, mediaId),
            "Cross-device sync is off. My Stations stays on this TV until FamilySync has a proven transport.",
            tab,
            focusResults,
            probeStation.value?.id ?: "",
            { next: WorldwideQuery ->
                discoverQuery = next.copy(offset = 0)
                // A new search always starts from offset 0.
                discoverRequest += 1
            },
            {
                // Ignored while loading or when there is no more; the next page starts at offset
                // plus limit.
                if (discoverHasMore && !loading) {
                    discoverQuery = discoverQuery.copy(offset = discoverQuery.offset + discoverQuery.limit)
                    discoverRequest += 1
                }
            },
            { station: RadioStation ->
                replaceId = ""
                beginProbe(station)
            },
            { raw: String, replacing: String ->
                previewLink(raw, replacing)
            },
            {
                // Cancel stops playback without restoring the earlier station.
                player?.pause()
                player?.stop()
                probe.value = probe.value.copy(
                    proven = false,
                    status = "Try canceled.",
                )
                discoverMessage = "Try canceled."
            },
            {
                restoreProbe()
            },
            { name: String, genre: String, country: String, stateName: String, city: String, language: String, addFavorite: Boolean ->
                saveProbe(name, genre, country, stateName, city, language, addFavorite)
            },
            { station: RadioStation ->
                val wanted = personal.none { it.id == station.id && it.favorite }
                val directory = loadDirectory()
                directory.favorite(station.id, wanted, System.currentTimeMillis())
                persistDirectory(directory)
                if (wanted != favorites.any { it.id == station.id }) {
                    favorite(station)
                }
            },
            { id: String ->
                val directory = loadDirectory()
                // Persisted only when remove reports a change.
                if (directory.remove(id, true)) {
                    persistDirectory(directory)
                    discoverMessage = "Station removed from My Stations."
                }
            },
            { edited: PersonalStation ->
                val directory = loadDirectory()
                directory.edit(
                    edited.id,
                    edited.name,
                    edited.genre,
                    edited.country,
                    edited.state,
                    edited.city,
                    edited.language,
                    System.currentTimeMillis(),
                )
                persistDirectory(directory)
                discoverMessage = "Datos actualizados."
            },
            {
                tab = "RADIO DIAL"
            },
            { next: String ->
                if (next == "RADIO DIAL") openDial() else {
                    pendingTabFocus = next
                    tab = next
                }
            },
            {
                NavigationTrace.start("home")
                onHome()
            },
        )
        return
    }

    RadioTunerScreen(
        filter,
        tab,
        dial,
        favorites,
        current,
        failed,
        loading,
        discoveryError,
        cached,
        statusText,
        RadioSession.isPlaying(mediaId, playing),
        { next: RadioFilter ->
            filter = next
        },
        { next: String ->
            if (next == "RADIO DIAL") openDial() else tab = next
        },
        {
            // Both refresh actions bump refreshRequest, which re-runs the directory load.
            refreshRequest += 1
        },
        {
            refreshRequest += 1
        },
        { station: RadioStation ->
            play(station)
        },
        { station: RadioStation ->
            favorite(station)
        },
        { direction: Int ->
            seek(direction)
        },
        {
            // onBack runs first. Then ownership is released, playback is stopped, and the error
            // and remembered station are cleared.
            onBack()
            RadioOwnership.userStopped()
            player?.pause()
            player?.stop()
            playbackError = null
            RadioSession.clearRemembered()
        },
        {
            NavigationTrace.start("home")
            onHome()
        },
        prefs,
        refreshReason,
        hasMore,
        {
            // Ignored while a load is running, so pages are not requested twice.
            if (!loading) moreRequest += 1
        },
        {
            filter = RadioFilter()
            // The bump forces a reload even when the default filter matches the current keyed
            // fields.
            refreshRequest += 1
        },
        pendingTabFocus,
        {
            pendingTabFocus = null
        },
        scrollTopRequest,
        onTabChange,
        {
            player?.isPlaying == true
        },
    )
}
