package family.tv

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private val HomePurple = Color(0xFFAA86FF)

// Counts every ON_RESUME after the first one observed.
private fun DisposableEffectScope.resumeCountEffect(
    owner: LifecycleOwner,
    resumeCount: MutableIntState,
): DisposableEffectResult {
    // This flag belongs to one run of the effect, so a restarted effect skips its first resume
    // again but keeps adding to the same count.
    var first = true
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // If the owner is already resumed, addObserver replays ON_RESUME at once, so that
            // first event is skipped and only later returns to the foreground are counted.
            if (first) first = false else resumeCount.intValue = resumeCount.intValue + 1
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a composition that has left the screen from still
    // counting resumes.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

@Composable
private fun HomeRadioStationRow(
    station: RadioStation,
    playing: Boolean,
    favorite: Boolean,
    focusable: Boolean,
    focusRequester: FocusRequester,
    accessFocus: FocusRequester,
    modifier: Modifier,
    favoriteModifier: Modifier,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The key handler consumes the press only if the access control takes focus. requestFocus
        // throws when that requester is unattached, and the press then falls through to normal
        // focus search. Repeats from a held key are ignored.
        HomeButton(
            station.name,
            modifier = Modifier
                .weight(1f)
                .testTag(if (playing) "home-station-playing" else "home-station")
                .then(if (focusable) Modifier.focusRequester(focusRequester) else Modifier)
                .then(modifier)
                // D-pad left moves focus to the access control.
                .onPreviewKeyEvent { event ->
                    event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                        event.nativeKeyEvent.repeatCount == 0 &&
                        event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
                        accessFocus.runCatching { requestFocus() }.isSuccess
                }
                .semantics { if (playing) contentDescription = "Playing ${station.name}" },
            onClick = onClick,
            color = HomePurple,
            leading = {
                StationLogoMark(
                    id = station.id,
                    url = station.logo,
                    name = station.name,
                    modifier = Modifier.size(22.dp),
                    country = station.country,
                    host = station.url
                )
            },
            fillWidth = true,
            selected = playing
        )
        // The filled star marks a favorite. Screen readers hear the station name instead of the
        // bare glyph.
        HomeBareAction(
            label = if (favorite) "\u2605" else "\u2606",
            modifier = Modifier
                .width(32.dp)
                .then(favoriteModifier)
                .semantics { contentDescription = "Favorite station ${station.name}" },
            onClick = onFavoriteClick,
            color = HomePurple,
            size = 36.dp
        )
    }
}
