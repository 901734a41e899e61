/*
 * Draws the home screen's center radio panel as a composable lambda that a parent Column invokes
 * with its ColumnScope. Content runs top to bottom: an actions box, a now-playing strip when a
 * station is current, then the station list. All data and callbacks come in through the
 * constructor, and user actions leave only through those callbacks. The mobileContinuous flag
 * picks between a short plain Column and a scrolling lazy list, both built from the same row
 * arguments.
 */
package family.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Plain vals are fixed per instance, so a changed value such as the station list needs a new
 * instance. lastFocusState and radioJumpIdState are MutableState, so their .value reads during
 * composition are tracked and trigger recomposition on change.
 */
internal class CenterPanelContent(
    private val currentStation: RadioStation?,
    private val mobileContinuous: Boolean,
    private val radioScroll: LazyListState,
    private val radio: List<RadioStation>,
    private val radioFavorites: Set<String>,
    private val lastFocusState: MutableState<String>,
    private val onStation: (RadioStation) -> Unit,
    private val onRadioFavorite: (RadioStation) -> Unit,
    private val radioAccess: FocusRequester,
    private val onRadio: () -> Unit,
    private val onFamilyMix: () -> Unit,
    private val onMusicVision: () -> Unit,
    private val restore: FocusRequester,
    private val radioStatus: String,
    private val radioPlaying: Boolean,
    private val onRadioToggle: () -> Unit,
    private val onRadioStop: () -> Unit,
    private val radioJump: FocusRequester,
    private val radioJumpIdState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(homePanel: ColumnScope) {
        // BoxWithConstraints supplies the scope that is passed as this into the
        // RadioActionsBoxContent lambda, so the actions box can measure against the full panel
        // width.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            RadioActionsBoxContent(radioAccess = radioAccess, onRadio = onRadio, onFamilyMix = onFamilyMix, onMusicVision = onMusicVision, restore = restore, lastFocus = lastFocusState)(this)
        }
        // The strip is composed only when currentStation is non-null; with no station nothing
        // takes its place and the list moves up.
        currentStation?.let { now ->
            Row(
                Modifier.fillMaxWidth().height(32.dp).testTag("home-radio-now").background(Color(0xFF21183B), RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StationLogoMark(now.id, now.logo, now.name, Modifier.size(22.dp), now.country, now.url)
                // weight(1f) gives the name whatever width the logo, status and buttons leave, so
                // a long name is ellipsized rather than pushing the buttons out of the 32dp row.
                Text(now.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(radioStatus, color = HomePurple, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The spoken label follows radioPlaying, giving "Pause radio" while playing and
                // "Play radio" otherwise. The focus key "radio-toggle" is distinct from
                // "radio-stop" so the two buttons are tracked apart in lastFocusState.
                HomeRadioIconAction(
                    radioPlaying,
                    false,
                    Modifier.width(36.dp).then(focus(restore, lastFocusState, "radio-toggle")).semantics { contentDescription = if (radioPlaying) "Pause radio" else "Play radio" },
                    onRadioToggle,
                    HomePurple,
                    32.dp,
                )
                HomeRadioIconAction(
                    false,
                    true,
                    Modifier.width(36.dp).then(focus(restore, lastFocusState, "radio-stop")).semantics { contentDescription = "Stop radio" },
                    onRadioStop,
                    HomePurple,
                    32.dp,
                )
            }
        }
        // The mobile path is a non-lazy Column that ignores radioScroll and shows at most the
        // first ten stations. With 25 stations, only indexes 0 to 9 are composed.
        if (mobileContinuous) Column(Modifier.fillMaxWidth().testTag("home-station-list"), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // When the list is empty the message is shown and the forEach below adds no rows.
            if (radio.isEmpty()) EmptyHome("No stations in this selection. Open Full Radio to discover more.")
            // focusable is true only for the station whose id equals radioJumpIdState.value. When
            // that value is null or matches no id, no row gets it.
            radio.take(10).forEach { station ->
                HomeRadioStationRow(
                    station = station,
                    playing = currentStation?.id == station.id,
                    favorite = station.id in radioFavorites,
                    focusable = station.id == radioJumpIdState.value,
                    focusRequester = radioJump,
                    accessFocus = radioAccess,
                    modifier = focus(restore, lastFocusState, "radio:${station.id}"),
                    favoriteModifier = focus(restore, lastFocusState, "radio-fav:${station.id}"),
                    onClick = { onStation(station) },
                    onFavoriteClick = { onRadioFavorite(station) },
                )
            }
        } else LazyColumn(
            with(homePanel) { Modifier.weight(1f).fillMaxWidth().testTag("home-station-list").focusGroup() },
            state = radioScroll,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            reverseLayout = false,
        ) {
            // The lazy path takes the leftover panel height through the homePanel weight, keeps
            // its scroll position in radioScroll and groups row focus with focusGroup.
            if (radio.isEmpty()) item { EmptyHome("No stations in this selection. Open Full Radio to discover more.") }
            // Keying by station id keeps each row's state with its station when the list reorders.
            // Compose lazy lists reject duplicate keys, so ids must be unique here.
            items(radio.size, key = { radio[it].id }) { index ->
                val station = radio[index]
                // The arguments match the mobile rows, so focus keys such as "radio:<id>" and
                // "radio-fav:<id>" stay the same in both layouts.
                HomeRadioStationRow(
                    station = station,
                    playing = currentStation?.id == station.id,
                    favorite = station.id in radioFavorites,
                    focusable = station.id == radioJumpIdState.value,
                    focusRequester = radioJump,
                    accessFocus = radioAccess,
                    modifier = focus(restore, lastFocusState, "radio:${station.id}"),
                    favoriteModifier = focus(restore, lastFocusState, "radio-fav:${station.id}"),
                    onClick = { onStation(station) },
                    onFavoriteClick = { onRadioFavorite(station) },
                )
            }
        }
    }
}
