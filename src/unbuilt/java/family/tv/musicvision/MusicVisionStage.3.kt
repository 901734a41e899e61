package family.tv.musicvision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
        // In compact mode the controls are never composed, not just hidden; otherwise they are
        // drawn after the player, so they sit over its bottom edge.
        if (!compact) {
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().testTag("playback-side")) { controls() }
        }
    }
}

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
        // Labels depend on the measured width: at 600dp the first command reads "Dial", at 720dp
        // or more it reads "Back to dial".
        val wide = maxWidth >= 720.dp
        val dialLabel = if (wide) "Back to dial" else "Dial"
        // While correcting, the save label wins regardless of width.
        val correctLabel = if (correcting) "Save correction" else if (wide) "Correct match" else "Match"
        // The enum name goes into the accessibility text, so screen readers hear the video state
        // even when the visible label stays "VIDEO".
        val videoLabel = if (video == VideoPresentation.Button.VIDEO_SEARCHING) "Searching…" else "VIDEO"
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
        // Setting the minimum interactive size to zero stops Material from padding each button out
        // to its default touch target, so the row keeps the buttons' own size.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            MasterFocusRow(
                pageId = family.tv.shell.TvPageId.MUSIC_VISION.name,
                focusIndex = 1,
                shape = RoundedCornerShape(3.dp),
                contentAlignment = Alignment.CenterStart,
                itemAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("musicvision-commands")
                    .masterFocusResponder(
                        pageId = family.tv.shell.TvPageId.MUSIC_VISION.name,
                        focusIndex = 1,
                        role = MasterFocusRole.INTERACTIVE,
                        onFocused = onFocused
                    ),
            ) {
                commands.forEach { command ->
                    item(command.label) {
                        TvButton(command.action, Modifier.testTag(command.tag).semantics {
                            contentDescription = command.accessibilityLabel
                        }) { Text(command.label) }
                    }
                }
            }
        }
    }
}
