package family.tv.musicvision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Inline MusicVision preview slot.
 *
 * The [PlayerView] is bound to [MusicVisionPlayerHost] via the AndroidView
 * factory/update, and the player is remembered, so a recomposition reuses the
 * same player instead of recreating it.
 *
 * `musicvision-preview` is the slot tag. Controls are built by [MusicPreviewControls].
 */
@UnstableApi
@Composable
fun MusicVisionPreviewPane(
    urls: List<String>,
    songKey: String,
    radioPlaying: () -> Boolean,
    onExclusiveAudio: (Boolean) -> Unit,
    onAudioActive: (Boolean) -> Unit,
    onClose: () -> Unit,
    onNaturalEnd: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // This is recomputed only when urls changes, and it is also an effect key below.
    val playable = remember(urls) { VideoPresentation.prefer(urls) }
    val context = LocalContext.current

    // The player is attached once; recompositions bind the same view.
    val player = remember { MusicVisionPlayerHost.attach(context) }
    // Controls read `session` so labels repaint on transitions.
    val session = MusicVisionPlayerHost.session
    val index = remember { mutableIntStateOf(0) }

    // Detach the host player when the pane leaves; keep the audio bridge current.
    DisposableEffect(player) { onDispose { MusicVisionPlayerHost.detach() } }
    // SideEffect runs after every successful composition, so the host always holds the latest
    // callback.
    SideEffect { MusicVisionPlayerHost.setBridge(onExclusiveAudio) }
    // This restarts and cancels the previous run whenever songKey or the preferred list changes.
    LaunchedEffect(songKey, playable) {
        val step = VideoAudioSession.songChanged(MusicVisionPlayerHost.session, songKey, playable.isNotEmpty())
        // When the step keeps the current video, audio is reported from the step's mode.
        if (!step.replaceVideo) {
            // No video replacement: only store the new session state.
            MusicVisionPlayerHost.session = step.state
            onAudioActive(step.state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE)
            return@LaunchedEffect
        }
        // Same song with the same URL already loaded: do not reload.
        if (MusicVisionPlayerHost.mediaKey == songKey &&
            MusicVisionPlayerHost.loadedUrl == playable.firstOrNull() && playable.isNotEmpty()) {
            return@LaunchedEffect
        }
        // Reset so that later previous/next steps count from the first URL of the new list.
        index.intValue = 0
        val first = playable.firstOrNull()
        // With no URL, a present(false) step is used instead of the computed one, and no URL is
        // passed.
        if (first == null) {
            applyVideoStep(songKey, onAudioActive, onNaturalEnd,
                VideoAudioSession.present(false), null)
        } else {
            applyVideoStep(songKey, onAudioActive, onNaturalEnd, step, first)
        }
    }

    Box(
        modifier = modifier.fillMaxSize().testTag("musicvision-preview"),
        contentAlignment = Alignment.Center,
    ) {
        // When this turns false, the AndroidView leaves composition and onRelease unbinds its
        // view.
        if (session.mode != VideoListenMode.VIDEO_UNAVAILABLE && playable.isNotEmpty()) {
            // The host's PlayerView is bound into this AndroidView.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // Playback controls come from MusicPreviewControls, not from PlayerView.
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // A transparent shutter lets the pane background show until the first
                        // frame.
                        setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                        MusicVisionPlayerHost.bind(this)
                    }
                },
                // Update binds and release unbinds the view on the host.
                update = { MusicVisionPlayerHost.bind(it) },
                onRelease = { MusicVisionPlayerHost.unbind(it) },
                modifier = Modifier.fillMaxSize().testTag("musicvision-preview-frame"),
            )
        }
    }
}

/**
 * Apply a [VideoAudioStep] to the host and report audio-active and
 * natural-end changes to the caller.
 */
private fun applyVideoStep(
    songKey: String,
    onAudioActive: (Boolean) -> Unit,
    onNaturalEnd: (String) -> Unit,
    step: VideoAudioStep,
    url: String?,
) { val beforeMode = MusicVisionPlayerHost.session.mode
    MusicVisionPlayerHost.handle(step, url, songKey)
    // Only signal when video audio was or becomes active.
    if (beforeMode == VideoListenMode.VIDEO_AUDIO_ACTIVE ||
        step.state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) {
        onAudioActive(step.state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE)
    }
    if (step.naturalEnd) onNaturalEnd(songKey)
}

/**
 * Controls for the MusicVision preview with a leading "Vista previa" label.
 * Rendered only when there is playable video ([VideoPresentation.prefer]
 * non-empty).
 */
@Suppress("ComposableNaming")
@UnstableApi
@Composable
fun MusicPreviewControls(
    urls: List<String>,
    songKey: String,
    radioPlaying: () -> Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val playable = remember(urls) { VideoPresentation.prefer(urls) }
    val session = MusicVisionPlayerHost.session
    val playing = MusicVisionPlayerHost.playing
    MusicVisionPlayerHost.durationMs
    val index = remember(songKey) { mutableIntStateOf(0) }

    // This returns only after every remember call, so the order of remembered slots stays the same
    // whether or not anything is drawn.
    if (playable.isEmpty()) return

    Row(
        modifier = modifier
            .background(Color(0xCC05080E), RoundedCornerShape(20.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Vista previa",
            modifier = Modifier.padding(horizontal = 4.dp)
                .testTag("musicvision-video-span"),
            color = Color(0xFF3EE0E0),
            fontSize = 11.sp,
            maxLines = 1,
        )

        fun applyStep(step: VideoAudioStep, url: String? = null) {
            MusicVisionPlayerHost.handle(step, url, songKey)
        }

        if (playable.size >= 2) {
            PreviewButton("Previous", "musicvision-preview-prev") {
                // Previous and next do nothing while video audio is active.
                if (session.mode != VideoListenMode.VIDEO_AUDIO_ACTIVE) {
                    index.intValue = VideoPlayback.step(index.intValue, playable.size, -1)
                    applyStep(VideoAudioSession.present(true), playable[index.intValue])
                }
            }
        }
        val playLabel = if (playing) "Pause" else "Play"
        PreviewButton(playLabel, "musicvision-preview-play") {
            // Only acts when the host has a player.
            val p = MusicVisionPlayerHost.peek() ?: return@PreviewButton
            if (p.isPlaying) {
                p.pause()
            } else {
                // Volume is set before play(), so playback is audible only in VIDEO_AUDIO_ACTIVE
                // mode.
                p.volume = if (session.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) {
                    VideoPresentation.audible()
                } else VideoPresentation.silent()
                p.play()
            }
        }
        val speakerLabel =
            if (session.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) "Mute" else "Speaker"
        PreviewButton(speakerLabel, "musicvision-speaker") {
            // The speaker toggle is ignored when video is unavailable.
            if (session.mode == VideoListenMode.VIDEO_UNAVAILABLE) return@PreviewButton
            applyStep(VideoAudioSession.speaker(session, radioPlaying()))
        }
        if (playable.size >= 2) {
            PreviewButton("Next", "musicvision-preview-next") {
                if (session.mode != VideoListenMode.VIDEO_AUDIO_ACTIVE) {
                    index.intValue = VideoPlayback.step(index.intValue, playable.size, 1)
                    applyStep(VideoAudioSession.present(true), playable[index.intValue])
                }
            }
        }
        PreviewButton("Close", "musicvision-preview-close") {
            // The host gets the close step before the caller reacts to the close.
            applyStep(VideoAudioSession.close(session))
            onClose()
        }
    }
}

@Composable
private fun PreviewButton(label: String, tag: String, onClick: () -> Unit) {
    // Small glyph control; focused buttons get a visible ring.
    val focused = remember { mutableStateOf(false) }
    // contentPadding is zero so that a glyph fits inside the fixed 40dp button.
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
            .size(40.dp)
            .testTag(tag)
            .semantics { contentDescription = label }
            .onFocusChanged { focused.value = it.isFocused }
            .border(
                width = 1.dp,
                color = if (focused.value) Color(0xFF3EE0E0) else Color.Transparent,
                shape = RoundedCornerShape(20.dp),
            ),
    ) { Text(previewGlyph(label), color = Color.White, fontSize = 16.sp, maxLines = 1) }
}

/**
 * Labels also serve as contentDescription, so they must match these cases or the button shows "●".
 */
private fun previewGlyph(label: String): String = when (label) {
    "Play" -> "▶"; "Pause" -> "⏸"; "Mute" -> "🔇"; "Speaker" -> "🔊"
    "Close" -> "✕"; "Next" -> "⏭"; "Previous" -> "⏮"
    else -> "●"
}
