package family.tv.musicvision

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.Store
import family.tv.jellyfin.JellyfinMedia
import family.tv.jellyfin.JellyfinShelf
import family.tv.jellyfin.JellyfinWatch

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
    modifier: Modifier = Modifier,
) {
    val audioVideos = VideoPresentation.prefer(queue)
    var songKey = performance?.songKey.orEmpty()
    // This runs with the song key from performance, before the held-audio override below. syncSong
    // therefore always gets the real song, not the held URLs.
    LaunchedEffect(songKey) { MusicVisionPlayerHost.syncSong(songKey) }
    LaunchedEffect(audioVideos) { MusicVisionPlayerHost.rememberUrls(audioVideos) }
    // While the host is holding audio and has URLs stored, the stage keeps showing those held
    // clips instead of the new queue.
    val renderVideos = if (MusicVisionPlayerHost.holdingAudio && MusicVisionPlayerHost.heldUrls.isNotEmpty()) {
        MusicVisionPlayerHost.heldUrls
    } else {
        audioVideos
    }
    // While audio is held, the key becomes the joined held URLs. accepts and the preview clip key
    // then follow the held clip, not the song that just changed.
    if (MusicVisionPlayerHost.holdingAudio) {
        songKey = MusicVisionPlayerHost.heldUrls.joinToString()
    }
    val renderVisuals = MusicVisionPlayerHost.accepts(songKey, renderVideos.isNotEmpty())
    val visual = performance?.let(NowPlayingVisual::from)
        ?: NowPlayingVisual.fromFields(artist, title, station, status, images, attribution, sourceNote)
    // This captures the key after any override. The stop action suppresses whatever is actually on
    // screen.
    val renderSong = songKey
    val renderQueue = renderVideos
    BoxWithConstraints(modifier.fillMaxWidth().heightIn(min = 240.dp)) {
        // An unbounded parent reports an infinite maxHeight, so the stage falls back to 360dp.
        val stageHeight = if (maxHeight.value.isInfinite() || maxHeight.value.isNaN()) 360.dp else maxHeight
        val stageContext = LocalContext.current
        Column(
            Modifier.fillMaxWidth().height(stageHeight)
                .background(Color(0xFF05080E))
                .focusGroup(),
        ) {
            var cloudUrl by remember { mutableStateOf("") }
            var cloudAuth by remember { mutableStateOf("") }
            var cloudTitle by remember { mutableStateOf("") }
            var cloudId by remember { mutableStateOf("") }
            var cloudStart by remember { mutableStateOf(0L) }
            var cloudPlaylist by remember { mutableIntStateOf(0) }
            var cloudFullscreen by remember { mutableStateOf(false) }
            val cloudStore = Store(stageContext).prefs
            // onDispose below is registered once with the Unit key. These wrappers let it read the
            // latest id and title instead of the values from the first composition.
            val currentCloudId by rememberUpdatedState(cloudId)
            val currentCloudTitle by rememberUpdatedState(cloudTitle)

            // Keeps the local fullscreen flag and the caller's onStageFullscreen callback in step,
            // so every path that enters or leaves fullscreen goes through here.
            fun setFullscreen(shown: Boolean) {
                cloudFullscreen = shown
                onStageFullscreen(shown)
            }

            // Progress is saved before cloudId is cleared. Clearing first would store the position
            // under an empty id.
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
                // A changed value is passed as refresh to JellyfinShelf.
                cloudPlaylist += 1
                setFullscreen(false)
                // The player is stopped after its position and duration have been read through
                // peek.
                MusicVisionPlayerHost.stopAuthorized()
            }

            fun playCloud(item: JellyfinMedia, url: String, auth: String, label: String) {
                // Choosing the item that is already open does nothing, so it neither restarts nor
                // saves progress.
                if (cloudId == item.id && cloudUrl.isNotBlank()) return
                val current = MusicVisionPlayerHost.peek()
                // Progress for the previous clip is saved only when one was open.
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
                // Playback resumes from the saved entry with the same id, or from 0 when there is
                // none.
                cloudStart = ContinueWatching.load(cloudStore!!).firstOrNull { it.id == item.id }?.positionMs ?: 0L
                cloudId = item.id
                cloudAuth = auth
                cloudTitle = label
                // The URL is set last. The player only shows once id, auth and title are already
                // in place.
                cloudUrl = url
            }

            // Report whether a cloud clip is open.
            LaunchedEffect(cloudUrl) { onPlayback(cloudUrl.isNotBlank()) }
            // Saves progress when the stage leaves composition. If nothing is playing, peek
            // returns null and position and duration are recorded as 0.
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
            // The two handlers are enabled under exclusive conditions. In fullscreen, back only
            // leaves fullscreen. Outside it, back closes the clip.
            BackHandler(enabled = cloudUrl.isNotBlank() && !cloudFullscreen) { closeCloud() }
            BackHandler(enabled = cloudFullscreen) { setFullscreen(false) }
            Row(Modifier.fillMaxSize().testTag("musicvision-stage")) {
                // In fullscreen the player fills the whole row and the side list is left out.
                // Otherwise the row splits 78 to 22.
                Box(
                    Modifier
                        .then(if (cloudFullscreen) Modifier.fillMaxSize() else Modifier.weight(78f).fillMaxHeight())
                        .testTag("musicvision-player"),
                ) {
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
                                    PreviewContent(
                                        videos = renderQueue,
                                        clipKey = renderSong,
                                        radioPlaying = radioPlaying,
                                        onPreviewAudio = onPreviewAudio,
                                    )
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
                        if (cloudUrl.isBlank()) MusicTransport(
                            artist = artist,
                            title = title,
                            station = station,
                            radioPlaying = radioPlaying,
                            onStop = { MusicVisionPlayerHost.suppress(renderSong) },
                            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                        )
                    }
                }
                if (!cloudFullscreen) {
                    Box(
                        Modifier.weight(22f).fillMaxHeight()
                            .background(Color(0xFF080D16))
                            .testTag("musicvision-side-list"),
                    ) {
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
