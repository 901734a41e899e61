package family.tv

import androidx.activity.ComponentActivity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

class MainActivity : ComponentActivity() {
    private var resumeVideo = false
    private lateinit var store: Store

    private fun toggleFavorite(store: RadioStore, favorites: List<RadioStation>, station: RadioStation) {
        if (favorites.none { it.id == station.id }) {
            // Adding keeps only the newest 200 ids. Example: with 200 saved, adding one drops the
            // oldest.
            store.favorites((favorites + station).takeLast(200))
        } else {
            store.favorites(favorites.filterNot { it.id == station.id })
        }
    }

    private fun togglePlayback(isPlaying: Boolean, activity: MainActivity, station: RadioStation?, fallback: RadioStation?, resumeAllowed: Boolean, homeRadioState: MutableIntState) {
        if (isPlaying) activity.player?.pause() else {
            (station ?: fallback)?.let {
                // Resumes the current item only when allowed and the state is not 1. Otherwise the
                // station restarts from scratch. If both station and fallback are null, nothing
                // happens.
                if (resumeAllowed && homeRadioState.intValue != 1)
                    activity.player?.play() else activity.homePlayRadio(it)
            }
        }
    }

    private fun homePlayRadio(station: RadioStation) {
        when {
            // External stations open outside the player once their URL passes safeUrl, and are
            // never played in-app.
            station.external -> if (RadioRules.safeUrl(station.url)) external(station.url)
            // Blocked or unsafe stations are ignored with no notice.
            !ContentPolicy.allowed(station.name, listOf(station.tags), station.id) -> Unit
            !RadioRules.safeUrl(station.url) -> Unit
            player == null -> { notice = "Player is starting. Try again." }
            else -> {
                // Runs before the route and error fields are reset and before new playback starts,
                // so it still sees the outgoing state.
                saveResume()
                externalGuideId = null
                lastRouteId = null
                triedRoutes = setOf()
                resumeVideo = false
                playbackError = null
                // Selection, the saved last station and the session change only on success. A
                // failure keeps the previous selection.
                if (RadioPlayback.play(player as Player, station)) {
                    selected = station.channel()
                    RadioStore(store.prefs).saveLast(station)
                    RadioSession.remember(station)
                } else notice = "Station unavailable. Try another station."
            }
        }
    }

    @Composable
    private fun HomeImageButton(description: String, @DrawableRes resource: Int, onClick: () -> Unit) {
        Box(Modifier.fillMaxWidth().height(70.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            Image(painterResource(resource), description, Modifier.fillMaxWidth().height(66.dp), contentScale = ContentScale.Fit)
        }
    }

    @Composable
    private fun MiniAction(label: String, onClick: () -> Unit) {
        // Focus is tracked locally so the D-pad highlight changes both background and text colour.
        var focused by remember { mutableStateOf(false) }
        Box(
            Modifier.padding(horizontal = 1.dp).heightIn(min = 40.dp).onFocusChanged { focused = it.isFocused }
                .background(if (focused) Color(0xFF203A43) else Color.Transparent)
                .clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) { Text(label, color = if (focused) Mint else Color.White, fontSize = 10.sp, maxLines = 1) }
    }

}
