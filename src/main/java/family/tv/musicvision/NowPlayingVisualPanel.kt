/*
 * Renders a now-playing card for a TV music screen, with a caption column of song details and
 * optional preview controls beside a media slot that holds a live preview, album art or a fallback
 * note. NowPlayingVisualPanel chooses an image URL, either rotating slides or a fixed slot. It
 * loads that image off the main thread unless a pre-decoded bitmap is supplied, derives an aspect
 * ratio and asks MusicVisionLayout for the caption and slot sizes. ArtFrame fills the slot and
 * Info stacks the text lines, hiding several of them in calm mode. The slide index and the
 * remembered aspect are kept per song, because their state is keyed on songKey.
 */
package family.tv.musicvision

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Music Vision card: song caption on the left, art or video on the right. */
@Composable
fun NowPlayingVisualPanel(
    visual: NowPlayingVisual,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    videoNote: String = "",
    /** Album art decoded beforehand; when set, no image is loaded. */
    decoded: ImageBitmap? = null,
    settling: Boolean = false,
    slotIndex: Int = 0,
    slideshow: Boolean = false,
    /** Live preview content for the media slot. */
    preview: (@Composable () -> Unit)? = null,
    radioPlaying: () -> Boolean = { false },
    onPreviewClose: () -> Unit = {},
    previewUrls: List<String> = emptyList(),
    previewSongKey: String = "",
    /** YouTube id of the player-host video. */
    youtubeId: String = "",
    fillBounds: Boolean = false,
    cinema: Boolean = false,
    calm: Boolean = false,
    videoAspect: Float = 0f,
    extra: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val key = visual.songKey
    // The slide list is rebuilt only when the URL list or the single URL changes. An empty
    // imageUrls list falls back to a one-element list holding imageUrl.
    val frames = remember(visual.imageUrls, visual.imageUrl) {
        VideoPresentation.slides(visual.imageUrls.ifEmpty { listOf(visual.imageUrl) })
    }
    // Keyed on songKey, so a new song starts a fresh index, seeded from slotIndex.
    var current by remember(visual.songKey) { mutableIntStateOf(slotIndex) }
    // Rotates the slides every 15 s while the slideshow is on.
    LaunchedEffect(visual.songKey, frames, slideshow) {
        // Relaunching on a new song, a new frame list or a toggled slideshow flag always restarts
        // at the first slide.
        current = 0
        if (!slideshow || frames.size < 2) {
            return@LaunchedEffect
        }
        // The loop ends only when this effect is cancelled, by a key change or by the panel
        // leaving composition.
        while (true) {
            delay(15_000)
            // Each tick hands VideoPresentation.nextSlide the frame count and the current index,
            // and stores the returned index.
            current = VideoPresentation.nextSlide(frames.size, current)
        }
    }
    val slideUrl = if (slideshow && frames.isNotEmpty()) {
        // The clamp guards against an index left over from a longer list before the effect resets
        // it. For example, with 3 frames and current = 4 the panel shows frames[2].
        frames[current.coerceIn(0, frames.lastIndex)]
    } else {
        // Without a slideshow the URL comes from NowPlayingVisual.confirmedImage, using the
        // caller's slotIndex.
        NowPlayingVisual.confirmedImage(visual.imageUrls, visual.imageUrl, slotIndex)
    }
    // Not keyed, so the previous bitmap survives recomposition until the effect below replaces or
    // clears it.
    var bitmap by remember { mutableStateOf(decoded) }
    // Keyed on the song, so a song change cancels any load still running for the old song.
    LaunchedEffect(key, slideUrl, decoded) {
        if (decoded != null) {
            bitmap = decoded
            return@LaunchedEffect
        }
        // Clearing first means the fallback note shows while the new image loads, instead of the
        // old song's art.
        bitmap = null
        // A blank URL leaves bitmap null, and ArtFrame then shows the fallback note.
        if (slideUrl.isBlank()) return@LaunchedEffect
        // The loader object is invoked as the suspend block on Dispatchers.IO, so decoding stays
        // off the main thread.
        val loaded = withContext(Dispatchers.IO, CinematicHeroImageLoader(context, slideUrl))
        // Ignore a result that arrives after the song changed.
        if (key == visual.songKey) bitmap = loaded
    }
    val picture = bitmap
    // Last known aspect for this song; used when no aspect can be measured right now.
    var liveAspect by remember(visual.songKey) { mutableFloatStateOf(0f) }
    // Sources in priority order are the explicit video aspect, then the decoded art, then the
    // player host, then a 16:9 default for an embed id. For example, 640×480 art with videoAspect
    // 0 gives 1.333. With no preview and no embed id the result is 0, so the host's aspect is
    // never consulted.
    val knownAspect = when {
        videoAspect > 0f -> videoAspect
        picture != null && picture.height > 0 ->
            picture.width.toFloat() / picture.height
        preview == null && !YoutubeDataApi.isEmbedId(youtubeId) -> 0f
        MusicVisionPlayerHost.contentAspect > 0f -> MusicVisionPlayerHost.contentAspect
        YoutubeDataApi.isEmbedId(youtubeId) -> 16f / 9f
        else -> 0f
    }
    // A zero knownAspect falls back to the value remembered from an earlier composition of the
    // same song, so the layout does not jump when measurement is briefly unavailable.
    val aspect = if (videoAspect > 0f) {
        videoAspect
    } else if (knownAspect > 0f) {
        knownAspect
    } else {
        liveAspect
    }
    // Remember a changed measured aspect; equal values are no-ops.
    SideEffect { if (knownAspect > 0f && liveAspect != knownAspect) liveAspect = knownAspect }
    BoxWithConstraints(
        modifier
            .then(
                when {
                    // Styling precedence is calm, then cinema, then the rounded gradient card.
                    // With fillBounds set and neither mode on, the panel gets no clip and no
                    // background.
                    calm -> Modifier.clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF05080E))

                    cinema -> Modifier.clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF101A2B))

                    !fillBounds -> Modifier.clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.verticalGradient(listOf(Color(0xFF1A2744), Color(0xFF3A1D4A))),
                    )

                    else -> Modifier
                },
            )
            .testTag("musicvision-now")
            // Without a preview there is nothing to interact with in the panel.
            .then(if (preview == null) Modifier.focusProperties { canFocus = false } else Modifier),
    ) {
        // The edge split is used unless cinema is on, or calm is on with a preview or a picture.
        // For example, calm with neither preview nor art still uses the edge split, while calm
        // with art uses the cinema split. Width and height are passed as plain dp floats.
        val split = if (!cinema && (!calm || preview == null && picture == null)) {
            MusicVisionLayout.edge(aspect, maxWidth.value, maxHeight.value)
        } else {
            MusicVisionLayout.cinema(maxWidth.value, maxHeight.value)
        }
        val media: @Composable () -> Unit = {
            ArtFrame(
                bitmap = picture,
                settling = settling,
                previewContent = if (MusicVisionReplica.shouldRenderPreviewDial(youtubeId)) {
                    preview
                } else {
                    null
                },
                visual = visual,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The player host's session notice becomes the attention text that Info shows as the
        // blocked note.
        val attention = VideoAudioSession.attention(MusicVisionPlayerHost.session.notice)
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
        ) {
            // The caption column takes the split's info width and the box's full height, so its
            // weighted Info block can push the extra content and the preview controls to the
            // bottom.
            Column(
                modifier = Modifier
                    .width(split.infoWidth.dp)
                    .height(this@BoxWithConstraints.maxHeight)
                    .testTag("dial-caption"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Calm mode blanks both notes before they reach Info, so neither can appear there.
                Info(
                    visual,
                    if (calm) "" else videoNote,
                    if (calm) "" else attention,
                    Modifier.fillMaxWidth().weight(1f),
                    calmMode = calm,
                )
                extra()
                if (preview != null) {
                    // The preview controls appear only when the caller supplied a preview, even if
                    // the slot itself fell back to art.
                    MusicPreviewControls(
                        previewUrls, previewSongKey, radioPlaying, onPreviewClose,
                    )
                }
            }
            // The weighted spacer takes all leftover width. In cinema mode there is no spacer, so
            // the slot sits directly after the caption.
            if (!cinema) {
                // Edge layout: caption on the left, media pushed to the right.
                Box(modifier = Modifier.weight(1f))
            }
            // The slot's size comes entirely from the split, not from the image, so the art is
            // letterboxed inside it by ContentScale.Fit.
            Box(
                modifier = Modifier
                    .width(split.imageWidth.dp)
                    .height(split.imageHeight.dp)
                    .testTag("musicvision-slot"),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(modifier = Modifier.fillMaxSize().testTag("musicvision-frame")) {
                    media()
                }
            }
        }
    }
}

/**
 * Shows exactly one of three things: the preview, the decoded art, or a note glyph with an
 * optional settling marker.
 */
@Composable
private fun ArtFrame(
    bitmap: ImageBitmap?,
    settling: Boolean,
    previewContent: (@Composable () -> Unit)?,
    visual: NowPlayingVisual,
    modifier: Modifier,
) {
    // A live preview fills the frame; otherwise the art or a fallback note is centered.
    if (previewContent != null) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            previewContent()
        }
        // The early return keeps art and the fallback from drawing underneath the preview.
        return
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Album art",
                modifier = Modifier.fillMaxSize().testTag("musicvision-art"),
                contentScale = ContentScale.Fit,
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .testTag("nowplaying-ambient"),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier.padding(16.dp).testTag("musicvision-fallback-card"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "♪",
                        color = Color.White,
                        fontSize = 42.sp,
                        modifier = Modifier.testTag("musicvision-note"),
                    )
                }
                // The settling marker appears only on the fallback, pinned to the bottom centre of
                // the ambient box. When art is present, settling has no effect.
                if (settling) {
                    Text(
                        "…",
                        color = Color(0xFF8FD3C8),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(8.dp)
                            .testTag("dial-settling"),
                    )
                }
            }
        }
    }
}

/**
 * Stacks the caption lines in a fixed order: artist, title, station, status, album,
 * identification, video note, blocked note, attribution. Each line is shown only when its text is
 * non-blank.
 */
@Composable
private fun Info(
    visual: NowPlayingVisual,
    videoNote: String,
    blockedNote: String,
    modifier: Modifier,
    calmMode: Boolean = false,
) {
    // A song counts as unknown when the title is the waiting placeholder, or contains "identif" in
    // any case (for example "Identifying…"), or the artist is blank.
    val songUnknown = visual.title == "Waiting for song identification" ||
        visual.title.contains("identif", ignoreCase = true) ||
        visual.artist.isBlank()
    // Notes about the radio continuing or silence are not shown.
    val showVideoNote = videoNote.isNotBlank() &&
        !videoNote.contains("radio keeps playing", ignoreCase = true) &&
        !videoNote.contains("silencio", ignoreCase = true)
    Column(
        modifier = modifier.padding(start = 8.dp, top = 4.dp, end = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When calm mode is on and the song is unknown, the column holds only the station name, or
        // nothing if the station is blank.
        if (calmMode && songUnknown) {
            // Calm mode without an identified song shows only the station, larger.
            if (visual.station.isNotBlank()) {
                Text(
                    visual.station,
                    modifier = Modifier.fillMaxWidth().testTag("musicvision-station"),
                    color = Color.White,
                    fontSize = 22.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Returning from the Column lambda skips every later line, including the notes.
            return@Column
        }
        if (visual.artist.isNotBlank()) {
            Text(
                visual.artist,
                modifier = Modifier.fillMaxWidth().testTag("musicvision-artist"),
                color = Color(0xFFD7E6F5),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (visual.title.isNotBlank()) {
            Text(
                visual.title,
                modifier = Modifier.fillMaxWidth().testTag("musicvision-title"),
                color = Color.White,
                fontSize = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (visual.station.isNotBlank()) {
            Text(
                visual.station,
                modifier = Modifier.fillMaxWidth().testTag("musicvision-station"),
                color = Color(0xFF9BD7FF),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Status, album, identification and attribution are hidden in calm mode.
        if (!calmMode && visual.status.isNotBlank()) {
            Text(
                visual.status,
                modifier = Modifier.fillMaxWidth().testTag("musicvision-status"),
                color = Color(0xFFFFD59E),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (!calmMode && visual.album.isNotBlank()) {
            Text(
                visual.album,
                modifier = Modifier.fillMaxWidth().testTag("musicvision-album"),
                color = Color(0xFFC5D4E4),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An identification equal to the status is skipped, so the same text never shows twice.
        if (!calmMode && visual.identification.isNotBlank() &&
            visual.identification != visual.status
        ) {
            Text(
                visual.identification,
                modifier = Modifier.fillMaxWidth().testTag("nowplaying-identification"),
                color = Color(0xFFC2D0D8),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (showVideoNote) {
            Text(
                videoNote,
                modifier = Modifier.fillMaxWidth().testTag("nowplaying-video"),
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Non-blank only outside calm mode, because the panel passes an empty string in calm mode.
        if (blockedNote.isNotBlank()) {
            Text(
                blockedNote,
                modifier = Modifier.fillMaxWidth().testTag("musicvision-preview-blocked"),
                color = Color(0xFFFFCC80),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Attribution is allowed two lines like the title, while most other detail lines are cut
        // to one.
        if (!calmMode && visual.attribution.isNotBlank()) {
            Text(
                visual.attribution,
                modifier = Modifier.fillMaxWidth().testTag("nowplaying-attribution"),
                color = Color(0xFFB7C3D1),
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
