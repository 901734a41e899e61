/*
 * Builds the music-and-video stage screen and the smaller pieces it uses: a continue-watching row
 * of Jellyfin clips, a command bar, focus-highlighted buttons, and a station hero panel.
 * MusicVisionStage places the command bar, optional correction fields, a player area and a side
 * JellyfinShelf. The player area shows either an open Jellyfin clip or the hero with preview
 * content. Local cloud state holds the open clip; opening another clip, closing one or leaving the
 * screen saves its progress with ContinueWatching.rememberProgress, which is the list
 * ContinueWatchingBand later loads as cards. MusicVisionPlayerHost is consulted for which video
 * URLs render, whether previews are accepted and the current player position. Shared colors and a
 * test tag close the file.
 */
package family.tv.musicvision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.Store
import family.tv.jellyfin.JellyfinSession
import family.tv.jellyfin.JellyfinSettings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import family.tv.jellyfin.JellyfinLog
import family.tv.jellyfin.clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import family.tv.jellyfin.JellyfinMedia
import family.tv.jellyfin.JellyfinShelf
import family.tv.jellyfin.JellyfinWatch
import family.tv.RadioStore
import family.tv.StationLogoMark

/**
 * A titled horizontal row of "continue watching" items loaded from the
 * stored preferences. Renders nothing when there are no items; a change of
 * [refreshKey] reloads the items and the Jellyfin server and session values.
 * Each item is handed to [onItemClick].
 */
@Composable
fun ContinueWatchingBand(
    refreshKey: Int = 0,
    onItemClick: (ContinueItem) -> Unit = {},
) {
    // The context opens the Store preferences and the saved Jellyfin session below.
    val context = LocalContext.current
    // Keyed on refreshKey, so saved progress is read again only when the caller bumps the key;
    // other recompositions reuse the loaded list.
    val items = remember(refreshKey) { ContinueWatching.load(Store(context).prefs) }
    // With no saved items the band draws nothing at all, not even its heading.
    if (items.isEmpty()) return
    val prefs = remember { Store(context).prefs }
    // Server URL and session token are read again with each refreshKey change and handed to every
    // card, which needs both to fetch a thumbnail.
    val jellyfinUrl = remember(refreshKey) { JellyfinSettings.read(prefs) }
    val jellyfinToken = remember(refreshKey) { JellyfinSession.read(context) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("musicvision-continue"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("CONTINUAR VIENDO", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
        // The row height matches the 112 dp card height, so cards are not cropped vertically.
        LazyRow(
            modifier = Modifier.height(112.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by id, so ids must be unique because LazyRow rejects duplicate keys;
            // the key also keeps each card's focus and thumbnail state tied to its item when the
            // list changes order.
            items(
                items,
                key = { it.id },
            ) { item ->
                ContinueCard(item, jellyfinUrl, jellyfinToken, ContinueResumeAction(onItemClick, item))
            }
        }
    }
}

/**
 * Draws one 200 by 112 dp card: an optional thumbnail, a duration badge, and a bottom overlay with
 * the title, a progress bar and position text.
 */
@Composable
private fun ContinueCard(item: ContinueItem, server: String, token: String, onClick: () -> Unit) {
    // Drives only the border colour; keyed on item.id so a reused card starts unfocused for a new
    // item.
    var focused by remember(item.id) { mutableStateOf(false) }
    // Stays null until the fetch succeeds, and while null only the dark background shows behind
    // the text.
    var thumb by remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
    // Sin servidor o token, la tarjeta se queda sin miniatura.
    LaunchedEffect(item.id, server, token) {
        if (server.isBlank() || token.isBlank()) return@LaunchedEffect
        // Builds the authorization value from the token with the client name "family-tv".
        val authorization = JellyfinLog.authorization(token, "family-tv")
        // The fetch runs on the IO dispatcher through ContinueCardThumbLoader; a change of item
        // id, server or token cancels it and starts a new one.
        val bitmap = withContext(Dispatchers.IO, ContinueCardThumbLoader(server, item, authorization))
        // A null result leaves the card without an image.
        thumb = bitmap?.asImageBitmap()
    }
    // Watched fraction clamped to 0.02–0.98: 30 000 ms of 120 000 ms gives 0.25, 0 ms gives 0.02
    // so a sliver always shows, and a finished clip shows 0.98 rather than a full bar.
    val progress = (item.positionMs.toFloat() / item.durationMs.toFloat()).coerceIn(0.02f, 0.98f)
    val shape = RoundedCornerShape(8.dp)
    // clip comes before background and border so both follow the rounded corners, and
    // onFocusChanged sits before clickable so it observes the focus that clickable provides.
    Box(
        modifier = Modifier
            .width(200.dp)
            .height(112.dp)
            .clip(shape)
            .background(Color(0xFF080D16))
            .border(1.dp, if (focused) Color(0xFF3EE0E0) else Color(0xFF1C2430), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Continuar ${item.title}" }
            .testTag("musicvision-continue-${item.id}")
    ) {
        // Recorte ligeramente por encima del centro de la imagen.
        thumb?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                alignment = BiasAlignment(0f, -0.15f),
                modifier = Modifier.fillMaxSize()
            )
        }
        // Total duration badge pinned to the top-right corner over the image.
        Text(
            clock(item.durationMs),
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .background(Color(0xCC05080E), RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp)
        )
        // Bottom overlay whose gradient runs from transparent to nearly opaque, keeping the text
        // readable over bright thumbnails.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE605080E))))
                .padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            Text(item.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Dark track across the full width; the inner box fills the progress fraction of it,
            // so 0.25 paints a quarter of the track cyan.
            Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0xFF243044))) {
                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Color(0xFF3EE0E0)))
            }
            // Shows the saved position against the total, both formatted by clock.
            Text(clock(item.positionMs) + " / " + clock(item.durationMs), color = Color(0xFFD7E2EA), fontSize = 10.sp, maxLines = 1)
        }
    }
}

/**
 * Stacks the player full size and, when not compact, overlays the controls along the bottom edge;
 * in compact mode the controls are never composed.
 */
@Composable
fun PlaybackFrame(
    compact: Boolean,
    modifier: Modifier = Modifier,
    player: @Composable () -> Unit,
    controls: @Composable () -> Unit
) {
    Box(modifier.fillMaxSize().testTag("playback-frame")) {
        Box(
            Modifier.fillMaxSize().testTag("playback-player")
        ) { player() }
        if (!compact) {
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().testTag("playback-side")) { controls() }
        }
    }
}

/**
 * Renders five commands in a fixed order (dial, video, correct, photos, logos) whose visible
 * labels shorten on narrow widths while their spoken descriptions stay full.
 */
@Composable
fun MusicVisionCommandBar(
    video: VideoPresentation.Button,
    correcting: Boolean,
    onDial: () -> Unit,
    onVideo: () -> Unit,
    onCorrect: () -> Unit,
    onPhotos: () -> Unit,
    onLogos: () -> Unit,
    onFocused: () -> Unit = {}
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 800 dp wide the dial button reads "Back to dial"; at 600 dp it reads "Dial".
        val wide = maxWidth >= 720.dp
        val dialLabel = if (wide) "Back to dial" else "Dial"
        // The correcting state wins over width: while correcting the button always reads "Save
        // correction".
        val correctLabel = if (correcting) "Save correction" else if (wide) "Correct match" else "Match"
        val videoLabel = if (video == VideoPresentation.Button.VIDEO_SEARCHING) "Searching…" else "VIDEO"
        // Each spec pairs a visible label, an accessibility description, a test tag and an action.
        val commands = listOf(
            CommandSpec(dialLabel, "Back to dial", "musicvision-dial", onDial),
            // The video command only fires once a video is available.
            CommandSpec(videoLabel, "VIDEO ${video.name}", "musicvision-video") {
                if (video == VideoPresentation.Button.VIDEO_AVAILABLE) onVideo()
            },
            CommandSpec(correctLabel, if (correcting) "Save correction" else "Correct match", "musicvision-correct", onCorrect),
            CommandSpec("Photos", "Import photo policy", "musicvision-photos", onPhotos),
            CommandSpec("Logos", "Import station logos", "musicvision-logos", onLogos)
        )
        // Zero minimum interactive size stops Material from enlarging the buttons to its
        // touch-target minimum, so they keep the 40 dp height set in CommandRow.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            CommandRow(commands, onFocused)
        }
    }
}

/**
 * One transport step; index only forms the "flow.step.N" test tag in TransportRow.
 */
internal data class TransportItem(
    val index: Int,
    val label: String,
    val onClick: () -> Unit
)

/**
 * Text button on a glass background whose border shows focus first, then selection: focused and
 * selected gives a gold border with cyan text, selected alone gives cyan for both.
 */
@Composable
internal fun LayerButton(
    label: String,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    /**
     * Local focus flag updated from focus events and read only for the border colour.
     */
    var focused by remember { mutableStateOf(false) }
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(StageGlass, RoundedCornerShape(10.dp))
            .border(
                width = 2.dp,
                color = if (focused) StageGold else if (selected) StageCyan else StageOutline,
                shape = RoundedCornerShape(10.dp)
            ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
    ) {
        Text(
            text = label,
            color = if (selected) StageCyan else Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Turns each CommandSpec into a StageButton capped at 148 dp wide and 40 dp high, sending every
 * focus gain to onInteract.
 */
@Composable
private fun CommandRow(
    specs: List<CommandSpec>,
    onInteract: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (spec in specs) {
            StageButton(
                label = spec.label,
                modifier = Modifier
                    .widthIn(max = 148.dp)
                    .height(40.dp)
                    .testTag(spec.tag)
                    .semantics {
                        // The description can differ from the visible label, for example "Dial"
                        // shown with "Back to dial" announced.
                        contentDescription = spec.description
                    },
                onFocus = onInteract,
                onClick = spec.onClick
            )
        }
    }
}

/**
 * Same layout as CommandRow but with 36 dp buttons, vertical centring and test tags built from
 * each item's index.
 */
@Composable
private fun TransportRow(
    items: List<TransportItem>,
    onInteraction: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEach { item ->
            StageButton(
                label = item.label,
                modifier = Modifier
                    .widthIn(max = 148.dp)
                    .height(36.dp)
                    .testTag("flow.step.${item.index}"),
                onFocus = onInteraction,
                onClick = item.onClick
            )
        }
    }
}

/**
 * Dark rounded text button with a light-blue border while focused.
 */
@Composable
private fun StageButton(
    label: String,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Tracks focus for the border highlight and reports each focus gain.
    val onFocusChanged = remember(onFocus) {
        { state: FocusState ->
            focused = state.isFocused
            // Only focus gains are reported; losing focus just clears the highlight.
            if (state.isFocused) onFocus()
        }
    }
    // The remembered focus lambda is rebuilt only when onFocus changes, so the modifier is not
    // recreated on every recomposition.
    TextButton(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged(onFocusChanged)
            .background(Color(0xFF101A2B), RoundedCornerShape(8.dp))
            .border(
                width = 2.dp,
                color = if (focused) Color(0xFF7FD3EA) else Color(0xFF243044),
                shape = RoundedCornerShape(8.dp)
            ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        Text(
            text = label,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Draws text fully transparent at 1 sp inside a 1 dp box, so it stays in the semantics tree under
 * DIAGNOSTIC_TEXT_TAG without being visible.
 */
@Composable
private fun DiagnosticText(text: String) {
    Text(
        text = text,
        color = StageText.copy(alpha = 0f),
        fontSize = 1.sp,
        lineHeight = 1.sp,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
        modifier = Modifier
            .size(1.dp)
            .testTag(DIAGNOSTIC_TEXT_TAG)
    )
}

@Composable
fun MusicVisionStage(
    artist: String,
    title: String,
    station: String,
    status: String,
    images: List<String>,
    isActive: Boolean,
    attribution: String,
    isBusy: Boolean,
    editArtist: String,
    editTitle: String,
    onEditArtist: (String) -> Unit,
    onEditTitle: (String) -> Unit,
    onCorrect: () -> Unit,
    onHome: () -> Unit,
    onPlay: () -> Unit = {},
    onStop: () -> Unit = {},
    note: String? = null,
    onNext: () -> Unit = {},
    sourceNote: String = "",
    footnote: String = "",
    performance: SharedPerformance? = null,
    queue: List<String> = emptyList(),
    onPreviewAudio: (Boolean) -> Unit = {},
    radioPlaying: () -> Boolean = { false },
    compact: Boolean = false,
    onPlayback: (Boolean) -> Unit = {},
    onDismiss: () -> Unit = {},
    onStageFullscreen: (Boolean) -> Unit = {},
    correcting: Boolean = false,
    onImportExport: () -> Unit = {},
    onImportStationLogo: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Queue URLs passed through VideoPresentation.prefer; this list also decides the VIDEO button
    // state further down.
    val audioVideos = VideoPresentation.prefer(queue)
    // Starts as the performance's song key and may be replaced by the held URLs below.
    var songKey = performance?.songKey.orEmpty()
    // Keyed on the song key as it stands here, so the host is synced whenever the performance's
    // song changes.
    LaunchedEffect(songKey) { MusicVisionPlayerHost.syncSong(performance?.songKey.orEmpty()) }
    // The host is told the preferred URLs each time that list changes.
    LaunchedEffect(audioVideos) { MusicVisionPlayerHost.rememberUrls(audioVideos) }
    // While the host holds audio with stored URLs, those render instead of the new queue, so a
    // playing video is not swapped out by a song change.
    val renderVideos = if (MusicVisionPlayerHost.holdingAudio && MusicVisionPlayerHost.heldUrls.isNotEmpty()) {
        MusicVisionPlayerHost.heldUrls
    } else {
        audioVideos
    }
    if (MusicVisionPlayerHost.holdingAudio) {
        // In held mode the key becomes the held URLs joined with ", ": URLs u1 and u2 give "u1,
        // u2".
        songKey = MusicVisionPlayerHost.heldUrls.joinToString()
    }
    // The host's answer decides whether preview content replaces the hero's still image.
    val renderVisuals = MusicVisionPlayerHost.accepts(songKey, renderVideos.isNotEmpty())
    // A shared performance takes precedence; otherwise the visual is built from the separate text
    // fields.
    val visual = performance?.let(NowPlayingVisual::from)
        ?: NowPlayingVisual.fromFields(artist, title, station, status, images, attribution, sourceNote)
    // Fixed copies that the preview and transport lambdas capture.
    val renderSong = songKey
    val renderQueue = renderVideos
    BoxWithConstraints(modifier.fillMaxWidth().heightIn(min = 240.dp)) {
        // An unbounded or undefined height, such as inside a vertical scroll, falls back to 360
        // dp.
        val stageHeight = if (maxHeight.value.isInfinite() || maxHeight.value.isNaN()) 360.dp else maxHeight
        val stageContext = LocalContext.current
        Column(
            Modifier.fillMaxWidth().height(stageHeight)
                .background(Color(0xFF05080E))
                .focusGroup(),
        ) {
            // A blank cloudUrl means no Jellyfin clip is open; the other cloud values describe the
            // open clip.
            var cloudUrl by remember { mutableStateOf("") }
            var cloudAuth by remember { mutableStateOf("") }
            var cloudTitle by remember { mutableStateOf("") }
            var cloudId by remember { mutableStateOf("") }
            var cloudStart by remember { mutableStateOf(0L) }
            // Counter passed to the shelf as its refresh key; it grows each time progress is
            // saved, so the shelf reloads.
            var cloudPlaylist by remember { mutableIntStateOf(0) }
            var cloudFullscreen by remember { mutableStateOf(false) }
            val cloudStore = Store(stageContext).prefs
            // The dispose callback is created once, so it reads these updated holders to save the
            // latest clip rather than the first.
            val currentCloudId by rememberUpdatedState(cloudId)
            val currentCloudTitle by rememberUpdatedState(cloudTitle)

            // Keeps the local fullscreen flag and the caller's callback in step.
            fun setFullscreen(shown: Boolean) {
                cloudFullscreen = shown
                onStageFullscreen(shown)
            }

            // Saves the clip's progress from the host player (0 when there is none), clears the
            // clip, refreshes the shelf, leaves fullscreen and stops host playback; the title is
            // left as is.
            fun closeCloud() {
                val playback = MusicVisionPlayerHost.peek()
                ContinueWatching.rememberProgress(
                    cloudStore!!,
                    cloudId,
                    cloudTitle,
                    playback?.currentPosition ?: 0L,
                    playback?.duration ?: 0L,
                )
                cloudUrl = ""
                cloudAuth = ""
                cloudId = ""
                cloudStart = 0L
                cloudPlaylist += 1
                setFullscreen(false)
                MusicVisionPlayerHost.stopAuthorized()
            }

            // Ignores a request for the clip already open; otherwise saves the previous clip's
            // progress before switching.
            fun playCloud(item: JellyfinMedia, url: String, auth: String, label: String) {
                if (cloudId == item.id && cloudUrl.isNotBlank()) return
                val current = MusicVisionPlayerHost.peek()
                if (cloudId.isNotBlank()) {
                    ContinueWatching.rememberProgress(
                        cloudStore!!,
                        cloudId,
                        cloudTitle,
                        current?.currentPosition ?: 0L,
                        current?.duration ?: 0L,
                    )
                    cloudPlaylist += 1
                }
                // Resume point comes from the stored list before cloudId changes: a stored
                // position of 90 000 ms resumes at 90 s, an unknown item starts at 0.
                cloudStart = ContinueWatching.load(cloudStore!!).firstOrNull { it.id == item.id }?.positionMs ?: 0L
                cloudId = item.id
                cloudAuth = auth
                cloudTitle = label
                // The URL is set last; it is the value that makes the player branch open the clip.
                cloudUrl = url
            }

            // Report whether a cloud clip is open.
            LaunchedEffect(cloudUrl) { onPlayback(cloudUrl.isNotBlank()) }
            // On leaving the composition, the current clip's progress is saved through the updated
            // id and title holders.
            DisposableEffect(Unit) {
                onDispose {
                    val playback = MusicVisionPlayerHost.peek()
                    ContinueWatching.rememberProgress(
                        cloudStore!!,
                        currentCloudId,
                        currentCloudTitle,
                        playback?.currentPosition ?: 0L,
                        playback?.duration ?: 0L,
                    )
                }
            }
            // Back closes an open clip only outside fullscreen; in fullscreen only the second
            // handler is enabled, so the first back leaves fullscreen and the next one closes the
            // clip.
            BackHandler(enabled = cloudUrl.isNotBlank() && !cloudFullscreen) { closeCloud() }
            BackHandler(enabled = cloudFullscreen) { setFullscreen(false) }
            // Hidden in fullscreen; VIDEO calls MusicVisionPlayerHost.allow(), Photos runs
            // onImportExport and Logos runs onImportStationLogo, with the button state built from
            // whether any preferred video exists and from isBusy.
            if (!cloudFullscreen) MusicVisionCommandBar(VideoPresentation.button(audioVideos.isNotEmpty(), isBusy), correcting, onHome, { MusicVisionPlayerHost.allow() }, onCorrect, onImportExport, onImportStationLogo)
            // While correcting, artist and title fields share one row in equal halves.
            if (correcting) Row {
                OutlinedTextField(editArtist, onEditArtist, Modifier.weight(1f).testTag("musicvision-edit-artist"), label = { Text("Artist") }, singleLine = true)
                OutlinedTextField(editTitle, onEditTitle, Modifier.weight(1f).testTag("musicvision-edit-title"), label = { Text("Title") }, singleLine = true)
            }
            // The player takes 78 parts of the width and the side list 22; in fullscreen the
            // player fills everything.
            Row(Modifier.fillMaxSize().testTag("musicvision-stage")) {
                Box(
                    Modifier
                        .then(if (cloudFullscreen) Modifier.fillMaxSize() else Modifier.weight(78f).fillMaxHeight())
                        .testTag("musicvision-player"),
                ) {
                    // An open clip replaces the hero, note and transport entirely.
                    if (cloudUrl.isNotBlank()) {
                        JellyfinWatch(
                            url = cloudUrl,
                            authHeader = cloudAuth,
                            label = cloudTitle,
                            modifier = Modifier.fillMaxSize(),
                            resumeMs = cloudStart,
                            fullscreen = cloudFullscreen,
                            onFullscreen = { shown -> setFullscreen(shown) },
                            onClose = { closeCloud() },
                        )
                    } else {
                        CinematicHero(
                            visual,
                            performance?.stationId.orEmpty(),
                            // Preview controls only when the host accepts this song.
                            if (renderVisuals) {
                                {
                                    // Preview content gets the held or preferred URLs, the song
                                    // key and the radio-playing check.
                                    MusicVisionPreviewContent(renderQueue, renderSong, radioPlaying, onPreviewAudio).Content()
                                }
                            } else {
                                null
                            },
                            Modifier.fillMaxSize(),
                        )
                        // Note drawn over the top of the hero.
                        if (!note.isNullOrBlank()) {
                            Text(
                                text = note,
                                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                                color = Color(0xFFB6F5C6),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Transport sits bottom-left; returning to radio asks the host to suppress
                        // the current song key.
                        if (cloudUrl.isBlank()) MusicTransport(
                            artist = artist,
                            title = title,
                            station = station,
                            radioPlaying = radioPlaying,
                            onReturnToRadio = { MusicVisionPlayerHost.suppress(renderSong) },
                            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                        )
                    }
                }
                // The side list is dropped in fullscreen so the player can fill the row.
                if (!cloudFullscreen) {
                    Box(
                        Modifier.weight(22f).fillMaxHeight()
                            .background(Color(0xFF080D16))
                            .testTag("musicvision-side-list"),
                    ) {
                    // The open clip's id is passed as selectedId, and any shelf choice goes
                    // through playCloud.
                    JellyfinShelf(
                        active = true,
                        refresh = cloudPlaylist,
                        selectedId = cloudId,
                        onPlay = { item, url, auth, title -> playCloud(item, url, auth, title) },
                    )
                }
                }
            }
        }
    }
}

/**
 * Shows preview content when given, else a loaded image or a note glyph, with a bottom info bar
 * and station logo when no preview content is shown.
 */
@Composable
private fun CinematicHero(visual: NowPlayingVisual, stationId: String, stageContent: (@Composable () -> Unit)? = null, modifier: Modifier = Modifier) {
  val context = LocalContext.current
  val key = visual.songKey
  var bitmap by remember(key) { mutableStateOf<ImageBitmap?>(null) }
  // Blank stationId uses the last station; otherwise the last station if its id matches, else the
  // first favourite with that id, else null.
  val favorites = remember(stationId) {
    val store = RadioStore(Store(context).prefs)
    if (stationId.isBlank()) store.last() else store.last()?.takeIf { it.id == stationId } ?: store.favorites().firstOrNull { it.id == stationId }
  }
  // The visual's own station name wins; the looked-up station fills in when it is blank.
  val stationName = visual.station.ifBlank { favorites?.name.orEmpty() }
  // Clearing first keeps the previous song's image from showing while the new one loads.
  LaunchedEffect(key, visual.imageUrl) {
    bitmap = null
    val imageUrl = visual.imageUrl
    if (imageUrl.isBlank()) return@LaunchedEffect
    // Loading runs on the IO dispatcher; a null result leaves the note glyph.
    val loaded = withContext(Dispatchers.IO) { CinematicHeroImageLoader(context, imageUrl).invoke(this) }
    bitmap = loaded
  }
  // Both artist and title must be present, and a title containing "identif" in any case counts as
  // unidentified, so a title such as "Identifying…" gives false.
  val identified = visual.artist.isNotBlank() && visual.title.isNotBlank() && visual.title != "Waiting for song identification" && !visual.title.contains("identif", true)
  val heroBitmap = bitmap
  Box(
    modifier
      .background(Color(0xFF05080E))
      .testTag("musicvision-now"),
    contentAlignment = Alignment.TopStart,
  ) {
    // Priority order: preview content, then the loaded image, then the note glyph.
    when {
      stageContent != null -> stageContent()
      // The image is described by the artist, or by the station name when the artist is blank.
      heroBitmap != null -> Image(heroBitmap, if (visual.artist.isBlank()) stationName else visual.artist, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
      else -> Text("♪", Modifier.align(Alignment.Center).testTag("musicvision-note"), color = Color.White, fontSize = 42.sp)
    }
    // The info bar is drawn only when no preview content covers the stage.
    if (stageContent == null) Row(
      Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .background(Color(0xCC05080E))
        .padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        // Unidentified songs skip artist and title, and the station line below grows to 22 sp
        // semibold instead.
        if (identified) {
          Text(visual.artist, Modifier.fillMaxWidth().testTag("musicvision-artist"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Text(visual.title, Modifier.fillMaxWidth().testTag("musicvision-title"), color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (stationName.isNotBlank()) Text(stationName, Modifier.fillMaxWidth().testTag("musicvision-station"), color = if (identified) Color(0xFFD7E2EA) else Color.White, fontSize = if (identified) 13.sp else 22.sp, fontWeight = if (identified) FontWeight.Normal else FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Status appears only for identified songs and never when it matches a technical keyword.
        if (identified && visual.status.isNotBlank() && !technicalLine(visual.status)) Text(visual.status, Modifier.fillMaxWidth().testTag("musicvision-status"), color = Color(0xFF9BB0C3), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Album is shown even for unidentified songs, unless it matches a technical keyword.
        if (visual.album.isNotBlank() && !technicalLine(visual.album)) Text(visual.album, Modifier.testTag("musicvision-album"), color = Color(0xFFC5D4E4), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
      // The logo uses the given station id, falling back to the looked-up station's id.
      StationLogoMark(stationId.ifBlank { favorites?.id.orEmpty() }, favorites?.logo.orEmpty(), stationName, Modifier.size(64.dp).testTag("cinematic-station-logo"), favorites?.country.orEmpty(), favorites?.url.orEmpty())
    }
  }
}

// Whether the text contains one of the status or source keywords, ignoring case.
private fun technicalLine(value: String): Boolean = listOf("playing", "saved", "preview", "deezer", "apple").any { value.contains(it, ignoreCase = true) }

// Stage palette and the tag of the hidden diagnostic text.
internal val StageGlass = Color(0xCC101A2B)
/**
 * Gold marks focus, cyan marks selection and outline is the idle border in LayerButton.
 */
internal val StageGold = Color(0xFFFFD59E)
internal val StageCyan = Color(0xFF3EE0E0)
internal val StageOutline = Color(0xFF243044)
/**
 * DiagnosticText uses this colour at zero alpha.
 */
internal val StageText = Color(0xFFE8F2F0)
/**
 * Tag under which tests can find the hidden diagnostic text.
 */
internal const val DIAGNOSTIC_TEXT_TAG = "musicvision-diagnostic"
