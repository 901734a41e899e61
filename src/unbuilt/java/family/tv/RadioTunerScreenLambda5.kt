/*
 * Keeps thirty-four values fixed at construction and, on each call with a Composer and an Int,
 * forwards them in constructor order, then those two, to radioTunerLambda5. The class does no work
 * of its own: no field is read except to pass it on, and none can change after construction, so
 * every invocation of one instance sends the same arguments.
 */
package family.tv

import android.content.SharedPreferences
import androidx.compose.runtime.Composer

/**
 * stations and favorites are List<*> and selectedIds is Set<*>, so no element type is checked
 * here, and the SharedPreferences is handed over without being read or written.
 */
internal class RadioTunerScreenLambda5(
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
     * title, subtitle, tag and message are Strings and index, count, offset, limit and flags are
     * Ints, all bound by position, so a reorder compiles yet misroutes values.
     */
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda5(filter, query, stations, favorites, station, selectedIds, showFilters, title, loading, subtitle, expanded, onFilterChange, onSearch, onBack, onRefresh, onSelect, onRemove, onEdit, onClear, onOpen, preferences, tag, isSaved, onSave, onCancel, message, onDismiss, index, onItem, onAction, count, offset, limit, flags, p1, p2)
}
