/*
 * Binds twenty-nine values, among them a LazyListState, an optional SoftwareKeyboardController and
 * a SharedPerformance, and on each call forwards them with the Composer and Int to
 * radioTunerLambda69. Unlike the thirty-four-field classes, its order puts subtitle before loading
 * and has no flags Int, so argument lists cannot be copied across positionally.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import family.tv.musicvision.SharedPerformance

/**
 * listState is an object held by reference, so radioTunerLambda69 receives the very instance the
 * caller passed in, not a copy.
 */
internal class RadioTunerScreenLambda69(
    private val filter: RadioFilter,
    private val query: String,
    private val stations: List<*>,
    private val favorites: List<*>,
    private val station: RadioStation,
    private val selectedIds: Set<*>,
    private val showFilters: Boolean,
    private val title: String,
    private val subtitle: String,
    private val loading: Boolean,
    private val expanded: Boolean,
    private val listState: LazyListState,
    private val onFilterChange: (RadioFilter) -> Unit,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onSelect: (RadioStation) -> Unit,
    private val onClear: () -> Unit,
    private val onOpen: () -> Unit,
    private val onRemove: (RadioStation) -> Unit,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val modifier: Modifier,
    private val performance: SharedPerformance,
    private val index: Int,
    private val count: Int,
    private val offset: Int,
    private val limit: Int
) : Function2<Composer, Int, Unit> {
    /**
     * keyboard may be null and is passed on as it is; invoke makes no null check of its own.
     */
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda69(filter, query, stations, favorites, station, selectedIds, showFilters, title, subtitle, loading, expanded, listState, onFilterChange, onBack, onRefresh, onSearch, onSelect, onClear, onOpen, onRemove, onSave, onCancel, keyboard, modifier, performance, index, count, offset, limit, p1, p2)
}
