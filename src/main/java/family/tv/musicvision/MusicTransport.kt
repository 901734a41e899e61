/*
 * Shows a music overlay that follows the current radio song and offers transport controls for a
 * video player shared through MusicVisionPlayerHost. It loads the catalog once and builds a
 * PlaybackQueue over its tracks. Each queue call returns a QueueStep, and reveal stores that step
 * and, when the step allows photos, takes the next ready photo of the current artist. A tap or
 * certain keys expand the controls, which collapse again after five seconds. The buttons move
 * through the queue, play or pause, seek, swap versions, switch the audio source or close the
 * video session.
 */
package family.tv.musicvision

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.MousePointer
import kotlinx.coroutines.delay

@Composable
fun MusicTransport(
    artist: String,
    title: String,
    station: String,
    radioPlaying: () -> Boolean,
    onReturnToRadio: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered with no keys, so the catalog loads once per composition; if loading or parsing
    // gives null, nothing is drawn.
    val catalog = remember {
        UnifiedCatalogSource.load(context)?.let(UnifiedCatalog::parse)
    } ?: return
    // Keyed on the catalog so the queue keeps its position across recompositions.
    val queue = remember(catalog) { PlaybackQueue(CatalogMedia.tracks(catalog)) }
    val artistId = remember(catalog, artist) { CatalogMedia.artistId(catalog, artist) }
    // Null when the artist has no id in the catalog, and then no photo can appear.
    val photoDeck = remember(catalog, artistId) { artistId?.let { PhotoDeck(catalog, it) } }
    var expanded by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(QueueStep()) }
    var photo by remember { mutableStateOf<CatalogPhotoRef?>(null) }
    // A blank station picks LIBRARY mode, which only the next button uses.
    val mode = if (station.isBlank()) QueueMode.LIBRARY else QueueMode.RADIO

    fun reveal(value: QueueStep) {
        step = value
        // A step without photos clears the photo; otherwise the deck supplies the next ready one,
        // which may be null.
        photo = value.takeIf { it.showPhotos }?.let { photoDeck?.nextReady() }
    }

    fun togglePlayer() {
        val player = MusicVisionPlayerHost.peek() ?: return
        if (player.isPlaying) player.pause() else player.play()
    }

    fun seekBy(deltaMs: Long) {
        val player = MusicVisionPlayerHost.peek() ?: return
        if (!canSeek(player.duration, live = false)) return
        // Clamped to the track: at 5000 ms, minus 10000 gives -5000, so it seeks to 0; three
        // seconds before the end, plus 10000 stops at the duration.
        val target = (player.currentPosition + deltaMs).coerceIn(0L, player.duration)
        player.seekTo(target)
    }

    // Reruns whenever the song or station changes; a blank artist or title keeps the last step.
    LaunchedEffect(artist, title, station) {
        if (artist.isNotBlank() && title.isNotBlank()) {
            reveal(queue.onRadioSong(artist, title))
        }
    }
    // Hide the controls again five seconds after they were shown.
    LaunchedEffect(expanded) {
        // Setting expanded to true while it is already true does not restart this delay, because
        // the key has not changed.
        if (expanded) {
            delay(5_000)
            expanded = false
        }
    }
    // A missing photo dims the label to 35 percent, and the change is animated.
    val photoAlpha by animateFloatAsState(if (photo == null) 0.35f else 1f, label = "photo")

    Column(
        modifier = modifier
            .pointerInput(expanded) {
                detectTapGestures(
                    onTap = {
                        if (MousePointer.revealHiddenChrome(expanded)) {
                            expanded = true
                        }
                    },
                )
            }
            .onPreviewKeyEvent { event ->
                val native = event.androidKeyEvent
                // Only key-down events for keys that TransportKeys.showsChrome accepts expand the
                // controls.
                if (native.action == AndroidKeyEvent.ACTION_DOWN && TransportKeys.showsChrome(native.keyCode)) {
                    expanded = true
                }
                // Whatever TransportKeys.consume returns decides whether the key is kept from the
                // children.
                TransportKeys.consume(native.keyCode)
            }
            .focusable(),
    ) {
        // Shows "Photos" as a placeholder while the step wants photos but none is ready yet.
        if (photo != null || step.showPhotos) {
            Text(
                text = photo?.let { "${artist.ifBlank { "Artist" }} · ${it.id}" } ?: "Photos",
                modifier = Modifier.alpha(photoAlpha).padding(bottom = 4.dp),
                color = Color(0xFFE8F2F0),
                fontSize = 12.sp,
            )
        }
        if (expanded) {
            Text(
                text = step.video?.let { "${it.artist} — ${it.title}" } ?: "No local video",
                color = Color.White,
                fontSize = 13.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TransportButton("Anterior") { reveal(queue.previous()) }
                TransportButton("Pausa") { togglePlayer() }
                TransportButton("Siguiente") { reveal(queue.next(mode)) }
                // The host's duration is read while composing, so the seek buttons appear only for
                // seekable media.
                if (canSeek(MusicVisionPlayerHost.durationMs, live = false)) {
                    TransportButton("Back 10s") { seekBy(-10_000) }
                    TransportButton("Adelante 10s") { seekBy(10_000) }
                }
                TransportButton("Elegir") {
                    // Takes the first version of the current song with a different video id; if
                    // there is none, the button does nothing.
                    val other = queue.versions(step.songKey)
                        .firstOrNull { it.videoId != step.video?.videoId }
                    if (other != null) reveal(queue.choose(other.videoId))
                }
                TransportButton(
                    if (MusicVisionPlayerHost.session.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) {
                        "Radio"
                    } else "Audio",
                ) {
                    MusicVisionPlayerHost.handle(
                        VideoAudioSession.speaker(MusicVisionPlayerHost.session, radioPlaying()),
                    )
                }
                TransportButton("Station") {
                    // The session is closed first, then video is cleared and photos are shown, and
                    // only then does control return to the radio.
                    MusicVisionPlayerHost.handle(
                        VideoAudioSession.close(MusicVisionPlayerHost.session),
                    )
                    reveal(step.copy(video = null, showPhotos = true))
                    onReturnToRadio()
                }
            }
        }
    }
}

/**
 * A rounded text button with a single-line label, used for every transport action.
 */
@Composable
private fun TransportButton(
    label: String,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
    ) {
        Text(label, color = Color(0xFF7FD3EA), fontSize = 12.sp, maxLines = 1)
    }
}
