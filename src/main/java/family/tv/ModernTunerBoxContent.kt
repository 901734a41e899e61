/*
 * Lays out the tuner screen from a set of values and callbacks that is fixed when the instance is
 * built. Invoking it with the enclosing BoxWithConstraintsScope puts ModernHero above
 * PlayerStationColumn. The same station is shown in the hero and passed to the column as
 * `current`, so both halves agree on which station is selected. Every callback is passed straight
 * to a child, and this class keeps no state of its own. The shared performance state is read
 * inside `invoke`, so a change to it recomposes both children with the same value.
 */
package family.tv

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import family.tv.musicvision.MusicVisionLayout
import family.tv.musicvision.SharedPerformance

/** Tuner body inside the BoxWithConstraints: hero panel sized from the available height, station list below. */
internal class ModernTunerBoxContent(
    private val station: RadioStation?,
    private val displayStatus: String,
    private val photo: Bitmap?,
    private val palette: RadioPalette,
    private val photoError: Boolean,
    private val onPreviewAudio: (Boolean) -> Unit,
    private val radioPlaying: () -> Boolean,
    private val filter: RadioFilter,
    private val tab: String,
    private val stations: List<RadioStation>,
    private val favorites: List<RadioStation>,
    private val failed: Set<String>,
    private val loading: Boolean,
    private val discoveryError: String?,
    private val refreshReason: String?,
    private val actuallyPlaying: Boolean,
    private val hasMore: Boolean,
    private val listState: LazyListState,
    private val onFilter: (RadioFilter) -> Unit,
    private val onSearch: () -> Unit,
    private val onRetry: () -> Unit,
    private val onPlay: (RadioStation) -> Unit,
    private val onFavorite: (RadioStation) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onResetFilters: () -> Unit,
    private val onSeek: (Int) -> Unit,
    private val onStop: () -> Unit,
    private val onAppearance: () -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val performance: MutableState<SharedPerformance>,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // `maxHeight.value` is the box height in dp as a plain Float. The result is turned back
        // into dp for the hero, so the panel follows the space this box gets, not the whole
        // screen.
        val panelHeight = MusicVisionLayout.tunerPanelHeight(scope.maxHeight.value)
        // The Column fills the box, and Top arrangement keeps the hero at the top edge, with the
        // station column below it.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The hero has a fixed height and is not weighted. The Column measures it first, and
            // the weighted station column then gets whatever height is left.
            ModernHero(
                station = station,
                status = displayStatus,
                performance = performance.value,
                photo = photo,
                palette = palette,
                photoError = photoError,
                modifier = Modifier.fillMaxWidth().height(panelHeight.dp),
                onPreviewAudio = onPreviewAudio,
                radioPlaying = radioPlaying,
            )
            // `weight(1f)` gives this column all the height the hero leaves. The station column
            // therefore shrinks or grows as the computed panel height changes, and the list
            // scrolls inside the remaining area.
            PlayerStationColumn(
                filter = filter,
                tab = tab,
                stations = stations,
                favorites = favorites,
                current = station,
                failed = failed,
                loading = loading,
                error = discoveryError,
                refreshReason = refreshReason,
                actuallyPlaying = actuallyPlaying,
                hasMore = hasMore,
                listState = listState,
                onFilter = onFilter,
                onSearch = onSearch,
                onRetry = onRetry,
                onPlay = onPlay,
                onFavorite = onFavorite,
                onLoadMore = onLoadMore,
                onResetFilters = onResetFilters,
                onSeek = onSeek,
                onStop = onStop,
                onAppearance = onAppearance,
                keyboard = keyboard,
                modifier = Modifier.weight(1f),
                performance = performance.value,
            )
        }
    }
}
