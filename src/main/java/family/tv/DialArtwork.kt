/*
 * Turns dial playback details into a now-playing visual that fills the given space, drawing an
 * optional already-decoded bitmap.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import family.tv.musicvision.NowPlayingVisual
import family.tv.musicvision.NowPlayingVisualPanel

@Composable
fun DialArtworkPanel(station: String, playback: String, artist: String, title: String, identification: String, bitmap: ImageBitmap?, active: Boolean, modifier: Modifier = Modifier) {
    // The key joins station, artist and title with '|', so it changes whenever any of them does.
    NowPlayingVisualPanel(
        visual = NowPlayingVisual(listOf(station, artist, title).joinToString("|"), title, artist, station, playback, identification),
        modifier = modifier.fillMaxSize(),
        decoded = bitmap,
    )
}
