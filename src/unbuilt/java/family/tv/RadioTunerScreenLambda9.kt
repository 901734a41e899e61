/*
 * Fixes thirty-four values at construction and, for each call with a Composer and an Int, sends
 * them in constructor order, then those two, to radioTunerLambda9. It reads no field except to
 * forward it and has no other members, so its behaviour is exactly that of the target function
 * applied to the same stored arguments each time.
 */
package family.tv

import android.content.SharedPreferences
import androidx.compose.runtime.Composer

/**
 * stations, favorites and selectedIds are star-projected, so whatever element types the caller
 * supplied reach radioTunerLambda9 unchecked.
 */
internal class RadioTunerScreenLambda9(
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
    private val preferences: SharedPreferences,
    private val tag: String,
    private val isSaved: Boolean,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val message: String,
    private val onDismiss: () -> Unit,
    private val index: Int,
    private val onItem: (RadioStation) -> Unit,
    private val onAction: () -> Unit,
    private val count: Int,
    private val offset: Int,
    private val limit: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The position of each argument here is what binds it. title, subtitle, tag and message share
     * a type, as do the five trailing Ints, so reordering any of them still compiles.
     */
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda9(filter, query, stations, favorites, station, selectedIds, showFilters, title, loading, subtitle, expanded, onFilterChange, onSearch, onBack, onRefresh, onSelect, onRemove, onEdit, onClear, onOpen, preferences, tag, isSaved, onSave, onCancel, message, onDismiss, index, onItem, onAction, count, offset, limit, flags, p1, p2)
}
