/*
 * Builds the music now-playing panel from either a supplied performance or, when none is given, a
 * state it polls itself every 700 ms, fetching cover art on the IO dispatcher and publishing each
 * result through NowPlayingHub. The chosen state yields stream URLs and an owner key, which go to
 * MusicVisionPlayerHost. The host's held audio, suppression and allow calls then decide whether
 * the preview pane is shown. A note and a button tell whether video is playable, being searched
 * for, cataloged or absent, and calm mode blanks the note and drops the button.
 */
package family.tv.musicvision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Music session panel: the now-playing visual with an optional video preview pane.
 * Without a [performance] it polls the active song collector itself.
 */
@Composable
fun MusicSessionPanel(
    radioPlaying: () -> Boolean,
    onExclusiveAudio: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    performance: SharedPerformance? = null,
    fallbackTitle: String = "",
    expanded: Boolean = false,
    calm: Boolean = false,
) {
    val context = LocalContext.current
    // Seeding from NowPlayingHub.current lets the first frame show the last published state before
    // the loop's first pass.
    var polled by remember {
        mutableStateOf(NowPlayingHub.current)
    }
    // Keyed on performance: when one is supplied, the effect restarts and returns at once, which
    // cancels any running loop.
    LaunchedEffect(performance) {
        // A supplied performance replaces the internal polling loop.
        if (performance != null) return@LaunchedEffect
        while (true) {
            val snapshot = SongCollector.active?.snapshot()
            val draft = NowPlayingPolicy.present(snapshot, false)
            // Art is looked up only when the draft shows a song, and any failure becomes an empty
            // CachedArtwork so the loop keeps running.
            val cover = if (draft.showSong) {
                withContext(Dispatchers.IO) {
                    runCatching { NowPlayingArt.cached(context, draft.artist, draft.title) }
                        .getOrDefault(CachedArtwork())
                }
            } else CachedArtwork()
            polled = NowPlayingHub.publish(snapshot, cover)
            delay(700)
        }
    }
    // The supplied performance wins, so polled is only read when performance is null.
    val state = performance ?: polled
    val songKey = state.songKey
    val candidate = VideoPresentation.prefer(state.streamUrls)
    // These effects rerun only when songKey or the candidate list changes, not on every
    // recomposition.
    LaunchedEffect(songKey) { MusicVisionPlayerHost.syncSong(songKey) }
    LaunchedEffect(candidate) { MusicVisionPlayerHost.rememberUrls(candidate) }
    val urls = if (MusicVisionPlayerHost.holdingAudio &&
        MusicVisionPlayerHost.heldUrls.isNotEmpty()
    ) MusicVisionPlayerHost.heldUrls else candidate
    // While audio is held, the held URLs identify the clip instead of the song key.
    val owner = if (MusicVisionPlayerHost.holdingAudio) {
        // Joining the held URLs gives suppress and accepts a key for the clip itself, so it stays
        // stable when the song changes.
        MusicVisionPlayerHost.heldUrls.joinToString()
    } else songKey
    val videoVisible = MusicVisionPlayerHost.accepts(owner, urls.isNotEmpty())
    // Searching holds only while a song is shown, the video check has not finished and no
    // candidate URL exists.
    val searching = state.showSong && !state.videoChecked && candidate.isEmpty()
    val visual = NowPlayingVisual.from(state, fallbackTitle)

    // Branch order matters: calm blanks the note even when a candidate exists, and a candidate
    // outranks a cataloged video.
    val availableVideoLabel = when {
        calm -> ""
        candidate.isNotEmpty() -> VideoPresentation.label(VideoPresentation.Span.PREVIEW)
        state.videoAvailable -> "Cataloged video \u00b7 not played in Family TV"
        state.showSong && state.videoChecked ->
            VideoPresentation.label(VideoPresentation.Span.NONE)
        state.showSong -> "Searching\u2026"
        else -> ""
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NowPlayingVisualPanel(
            visual = visual,
            modifier = Modifier.fillMaxWidth().weight(1f),
            videoNote = availableVideoLabel,
            preview = if (videoVisible) {
                {
                    MusicVisionPreviewPane(
                        urls = urls,
                        songKey = owner,
                        radioPlaying = radioPlaying,
                        onExclusiveAudio = onExclusiveAudio,
                        onAudioActive = {},
                        onClose = { MusicVisionPlayerHost.suppress(owner) },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            } else null,
            radioPlaying = radioPlaying,
            onPreviewClose = { MusicVisionPlayerHost.suppress(owner) },
            previewUrls = urls,
            previewSongKey = owner,
            slideshow = expanded,
            calm = calm,
        ) {
            // In calm mode the trailing slot is left empty, so no video button is drawn.
            if (!calm) {
                val button = VideoPresentation.button(
                    playable = candidate.isNotEmpty(),
                    searching = searching,
                )
                VideoSessionButton(button) {
                    // This is the only way the panel calls allow, and it can only fire while the
                    // button is enabled.
                    MusicVisionPlayerHost.allow()
                }
            }
        }
    }
}

@Composable
private fun VideoSessionButton(button: VideoPresentation.Button, onAllow: () -> Unit) {
    // Only VIDEO_AVAILABLE enables the button, and the onClick check blocks taps even if enabled
    // were bypassed. VIDEO_SEARCHING shows "Searching…" and every other state shows "VIDEO".
    val enabled = button == VideoPresentation.Button.VIDEO_AVAILABLE
    TextButton(onClick = { if (enabled) onAllow() }, enabled = enabled) {
        Text(
            if (button == VideoPresentation.Button.VIDEO_SEARCHING) "Searching\u2026" else "VIDEO",
        )
    }
}
