/*
 * Renders one personal station entry in a lazy list: a StationRow for playing and favoriting, a
 * details line, and a row of edit, try-again, link and delete controls. The station is converted
 * to a RadioStation once per composition, and the row, the preview action and the try-again action
 * all share it. Each click handler is an action object held by remember and keyed on the values it
 * captures, so it is rebuilt only when one of those inputs changes. The link and delete labels
 * change when replaceTarget or pendingDelete equals this station's id.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One My Stations row with its details line and its edit, retry, link and delete controls. */
@Composable
internal fun LazyItemScope.PersonalItem(
    station: PersonalStation,
    index: Int,
    activeId: String?,
    onPreview: (RadioStation) -> Unit,
    onFavorite: (RadioStation) -> Unit,
    firstFocus: FocusRequester?,
    onGotFocus: () -> Unit,
    onEdit: (PersonalStation) -> Unit,
    draftName: String,
    genre: String,
    country: String,
    stateName: String,
    city: String,
    language: String,
    replaceTarget: String,
    onReplace: (String) -> Unit,
    pendingDelete: String,
    onDelete: (String) -> Unit,
    onPendingDelete: (String) -> Unit,
) {
        val radio = station.toRadio()
        // Both flags use the same id comparison, so the row always gets equal current and playing
        // values.
        val selected = station.id == activeId
        val active = station.id == activeId
        val isFavorite = station.favorite
        val isUnavailable = station.unavailable
        val previewAction = remember(onPreview, radio) { PreviewPersonalStationAction(onPreview, radio) }
        val favoriteAction = remember(onFavorite, radio) { FavoriteRadioAction(onFavorite, radio) }
        StationRow(
            station = radio,
            current = selected,
            playing = active,
            favorite = isFavorite,
            failed = isUnavailable,
            onPlay = previewAction,
            onFavorite = favoriteAction,
            onFocused = onGotFocus,
            focusRequester = if (index == 0) firstFocus else null,
        )
        // Example: country Spain and city Madrid with the rest blank gives "Spain · Madrid"; all
        // blank gives "No extra details"; an unavailable station adds " · unavailable" in either
        // case.
        Text(
            listOf(station.country, station.state, station.city, station.genre, station.language)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
                .ifBlank { "No extra details" } + if (station.unavailable) " · unavailable" else "",
            color = radioSecondary,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Keyed on every draft field as well as the station, so a click uses the current draft
            // values.
            val editAction = remember(onEdit, draftName, genre, country, stateName, city, language, station) { EditStationAction(onEdit, draftName, genre, country, stateName, city, language, station) }
            RadioControl("Editar", onClick = editAction)
            val tryAction = remember(onPreview, radio) { PreviewRadioStationAction(onPreview, radio) }
            RadioControl("Try again", onClick = tryAction)
            val replaceLabel = if (replaceTarget == station.id) "Link selected" else "Change link"
            val replaceAction = remember(onReplace, station) { ReplaceStationAction(onReplace, station) }
            RadioControl(replaceLabel, onClick = replaceAction)
            // A matching pendingDelete switches this station to a confirm label, and the action
            // below is rebuilt whenever pendingDelete changes.
            val deleteLabel = if (pendingDelete == station.id) "Confirmar eliminacion" else "Eliminar"
            val deleteAction = remember(pendingDelete, station, onDelete, onPendingDelete) { DeleteStationAction(pendingDelete, station, onDelete, onPendingDelete) }
            RadioControl(deleteLabel, onClick = deleteAction)
        }
}
