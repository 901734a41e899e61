/*
 * Carries forty captured values: the first twenty, up to onOpen, match the thirty-four-field
 * classes, followed by twenty more that include a nullable Bitmap, a RadioPalette and seven Ints.
 * On each call it forwards all forty, plus the Composer and Int, to radioTunerLambda85. Nothing is
 * computed here; invoke only routes the stored arguments.
 */
package family.tv

import android.graphics.Bitmap
import androidx.compose.runtime.Composer

/**
 * artwork is a Bitmap? and is forwarded without any check, so radioTunerLambda85 can receive null
 * for it.
 */
internal class RadioTunerScreenLambda85(
    private val filter: RadioFilter,
    private val query: String,
    private val stations: List<*>,
    private val favorites: List<*>,
    private val station: RadioStation,
    private val selectedIds: Set<*>,
    private val showFilters: Boolean,
    private val title: String,
    private val loading: Boolean,
    private val subtitle: String,
    private val expanded: Boolean,
    private val onFilterChange: (RadioFilter) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelect: (RadioStation) -> Unit,
    private val onRemove: (RadioStation) -> Unit,
    private val onEdit: (RadioStation) -> Unit,
    private val onClear: () -> Unit,
    private val onOpen: () -> Unit,
    private val highlighted: Boolean,
    private val onPlay: () -> Unit,
    private val onStop: () -> Unit,
    private val artwork: Bitmap?,
    private val palette: RadioPalette,
    private val dimmed: Boolean,
    private val onArtwork: () -> Unit,
    private val onVolume: (Float) -> Unit,
    private val caption: String,
    private val onHelp: () -> Unit,
    private val level: Int,
    private val onRetry: (RadioStation) -> Unit,
    private val onClose: () -> Unit,
    private val footer: String,
    private val position: Int,
    private val size: Int,
    private val spacing: Int,
    private val padding: Int,
    private val width: Int,
    private val height: Int
) : Function2<Composer, Int, Unit> {
    // level, position, size, spacing, padding, width, height and p2 are eight Ints matched only by
    // position, so a reorder here compiles and silently shifts them.
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda85(filter, query, stations, favorites, station, selectedIds, showFilters, title, loading, subtitle, expanded, onFilterChange, onSearch, onBack, onRefresh, onSelect, onRemove, onEdit, onClear, onOpen, highlighted, onPlay, onStop, artwork, palette, dimmed, onArtwork, onVolume, caption, onHelp, level, onRetry, onClose, footer, position, size, spacing, padding, width, height, p1, p2)
}
