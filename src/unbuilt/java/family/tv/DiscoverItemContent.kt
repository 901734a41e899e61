package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DiscoverItemContent(
    private val items: List<PersonalStation>,
    private val activeId: String?,
    private val onPreview: (RadioStation) -> Unit,
    private val onFavorite: (RadioStation) -> Unit,
    private val firstFocus: FocusRequester?,
    private val focusedIndex: MutableIntState,
    private val onEdit: (PersonalStation) -> Unit,
    private val draftName: String,
    private val genre: String,
    private val country: String,
    private val stateName: String,
    private val city: String,
    private val language: String,
    private val replaceTarget: String?,
    private val onReplace: (PersonalStation) -> Unit,
    private val pendingDelete: String?,
    private val onDelete: (PersonalStation) -> Unit,
    private val onPendingDelete: (PersonalStation) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * index must be a valid position in items, or items[index] throws.
     */
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val station = items[index]
        val radio = station.toRadio()
        val selected = station.id == activeId
        val active = station.id == activeId
        val isFavorite = station.favorite
        val isUnavailable = station.unavailable
        // Remembered per callback and station so recompositions reuse one action while those
        // inputs stay equal.
        val previewAction = remember(onPreview, radio) { PreviewAction(onPreview, radio) }
        val favoriteAction = remember(onFavorite, radio) { FavoriteAction(onFavorite, radio) }
        val onGotFocus = remember(index) { FocusIndexAction(index, focusedIndex) }
        // Only the row at index 0 gets firstFocus; every other row passes null.
        StationRow(
            station = radio,
            selected = selected,
            active = active,
            favorite = isFavorite,
            unavailable = isUnavailable,
            onSelect = previewAction,
            onFavorite = favoriteAction,
            onGotFocus = onGotFocus,
            focus = if (index == 0) firstFocus else null,
        )
        // Blank fields are dropped. Country "X", blank state, city "Y" and nothing else gives "X ·
        // Y". All blank gives "No extra details". Unavailable stations get " · unavailable"
        // appended in both cases.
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
            // Every draft field is a key, so a change to any of them or to the station rebuilds
            // the action.
            val editAction = remember(onEdit, draftName, genre, country, stateName, city, language, station) { StationEditAction(onEdit, draftName, genre, country, stateName, city, language, station) }
            RadioControl("Editar", onClick = editAction)
            val tryAction = remember(onPreview, radio) { RetryPreviewAction(onPreview, radio) }
            RadioControl("Try again", onClick = tryAction)
            val replaceLabel = if (replaceTarget == station.id) "Link selected" else "Change link"
            val replaceAction = remember(onReplace, station) { ReplaceLinkAction(onReplace, station) }
            RadioControl(replaceLabel, onClick = replaceAction)
            // The confirm label shows only while this station's id matches pendingDelete.
            val deleteLabel = if (pendingDelete == station.id) "Confirmar eliminacion" else "Eliminar"
            // pendingDelete is a remember key, so the action is rebuilt with the current value
            // whenever it changes.
            val deleteAction = remember(pendingDelete, station, onDelete, onPendingDelete) { DeleteAction(pendingDelete, station, onDelete, onPendingDelete) }
            RadioControl(deleteLabel, onClick = deleteAction)
        }
    }
}
