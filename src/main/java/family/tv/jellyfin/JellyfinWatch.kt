/*
 * Shows one Jellyfin video on the shared MusicVisionPlayerHost player. An effect attaches the
 * host, opens the address with the given Authorization value and seeks to the resume point. The
 * layout binds a PlayerView to that player and overlays the title, the host's playback status, and
 * the full screen and close buttons. Playback reopens only when url or authHeader changes.
 */
package family.tv.jellyfin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import family.tv.musicvision.MusicVisionPlayerHost

/**
 * Plays one Jellyfin video on the shared player with [authHeader] as its Authorization header,
 * from [resumeMs] when Continue Watching has a position.
 */
@Composable
fun JellyfinWatch(
    url: String,
    authHeader: String,
    label: String,
    modifier: Modifier = Modifier,
    resumeMs: Long = 0L,
    fullscreen: Boolean = false,
    onFullscreen: (Boolean) -> Unit = {},
    onClose: () -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on url and authHeader only, so a new resumeMs on its own does not seek again.
    DisposableEffect(url, authHeader) {
        MusicVisionPlayerHost.attach(context)
        // The seek happens only when openAuthorized returns true and the resume point is positive;
        // at 0, playback starts from the beginning.
        if (MusicVisionPlayerHost.openAuthorized(url, authHeader) && resumeMs > 0) {
            MusicVisionPlayerHost.peek()?.seekTo(resumeMs)
        }
        // The effect's last expression is its dispose result, which runs when a key changes or the
        // view leaves.
        PlayerDetachOnDispose()
    }
    Box(modifier.background(Color.Black).testTag("jellyfin-watch")) {
        // update runs on recomposition and binds the view to the shared player; onRelease unbinds
        // it when the view is released.
        AndroidView(::PlayerView, Modifier.fillMaxSize(), onRelease = MusicVisionPlayerHost::unbind, update = MusicVisionPlayerHost::bind)
        Column(Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Text(label, color = Color.White, fontSize = 14.sp)
            // A notice takes precedence over the phase; when both are blank, no status line is
            // shown.
            val status = MusicVisionPlayerHost.playbackNotice.ifBlank { MusicVisionPlayerHost.playbackPhase }
            if (status.isNotBlank()) Text(status, color = Color(0xFF9BB0C3), fontSize = 12.sp, modifier = Modifier.testTag("jellyfin-status"))
        }
        Row(Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
            TextButton({ onFullscreen(!fullscreen) }, Modifier.testTag("jellyfin-fullscreen")) {
                Text(if (fullscreen) "Exit full screen" else "Full screen", color = Color(0xFF8FD3FF), fontSize = 12.sp)
            }
            TextButton(onClose, Modifier.testTag("jellyfin-close")) { Text("Close", color = Color(0xFF8FD3FF), fontSize = 12.sp) }
        }
    }
}
