/*
 * Lays out the preview pane at full size with its controls on top, passing both the same URLs,
 * clip key and radio check; closing from either one suppresses that clip in the host player.
 */
package family.tv.musicvision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The MusicVision preview pane, with the preview controls overlaid at its bottom edge.
 */
internal class MusicVisionPreviewContent(
    private val shown: List<String>,
    private val clipKey: String,
    private val radioPlaying: () -> Boolean,
    private val onPreviewAudio: (Boolean) -> Unit,
) {
    @Composable
    fun Content() {
        // Box draws children in order, so the controls, placed second, sit over the pane.
        Box(Modifier.fillMaxSize()) {
            // Audio-active reports are dropped; only exclusive-audio changes reach the caller
            // through onPreviewAudio.
            MusicVisionPreviewPane(
                urls = shown,
                songKey = clipKey,
                radioPlaying = radioPlaying,
                onExclusiveAudio = onPreviewAudio,
                onAudioActive = { },
                onClose = { MusicVisionPlayerHost.suppress(clipKey) },
                modifier = Modifier.fillMaxSize(),
            )
            // Pinned bottom centre with a 6dp inset; it gets no audio callbacks.
            MusicPreviewControls(
                urls = shown,
                songKey = clipKey,
                radioPlaying = radioPlaying,
                onClose = { MusicVisionPlayerHost.suppress(clipKey) },
                modifier = Modifier.align(Alignment.BottomCenter).padding(6.dp),
            )
        }
    }
}
