/*
 * Renders one search result as a StationRow followed by a smaller line of country, state and tags.
 * The active station is marked as both current and playing. It counts as a favorite when a
 * personal station's streamUrl equals its url.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Draws one result row plus its location line.
 */
@Composable
internal fun LazyItemScope.ResultItem(
    station: RadioStation,
    index: Int,
    activeId: String?,
    personal: List<PersonalStation>,
    onPreview: (RadioStation) -> Unit,
    onToggleFavorite: () -> Unit,
    firstFocus: FocusRequester,
    onFocused: () -> Unit,
) {
    val selected = station.id == activeId
    val favorite = personal.any { it.streamUrl == station.url }
    // Remembering keeps the same lambda instance across recompositions until onPreview or station
    // changes.
    val previewAction = remember(onPreview, station) { { onPreview(station) } }
    // Only the row at index 0 gets firstFocus, so focus can be requested on the top result.
    StationRow(
        station = station,
        current = selected,
        playing = selected,
        favorite = favorite,
        onPlay = previewAction,
        onFavorite = onToggleFavorite,
        onFocused = onFocused,
        focusRequester = if (index == 0) firstFocus else null,
    )
    // Blank parts are dropped so no empty separators appear. Country "Chile", a blank state and
    // tags "news" give "Chile · news".
    Text(
        listOf(station.country, station.state, station.tags)
            .filter { it.isNotBlank() }
            .joinToString(" · "),
        color = radioSecondary,
        fontSize = 12.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
