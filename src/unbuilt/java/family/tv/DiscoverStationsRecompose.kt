/*
 * Stores the full argument set of discoverStationsRecompose, so that function can be called again
 * from just a Composer and an int. The set runs from text fields and flags through seventeen
 * callbacks to four integer positions. The delete, pending-delete and replace callbacks take
 * string ids, as DeleteStationAction and ReplaceStationAction supply, and pendingDelete is kept as
 * a non-null string here. Nothing is recomputed between runs; each invoke replays the values
 * captured at construction.
 */
package family.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class DiscoverStationsRecompose(
    public val loading: Boolean,
    public val searching: Boolean,
    public val name: String,
    public val genre: String,
    public val country: String,
    public val stateName: String,
    public val city: String,
    public val language: String,
    public val query: String,
    public val emptyText: String,
    public val pendingDelete: String,
    public val editable: Boolean,
    public val deletable: Boolean,
    public val favorite: Boolean,
    public val notice: DiscoverNotice,
    public val enabled: Boolean,
    public val modifier: Modifier,
    public val onPreview: (family.tv.RadioStation) -> Unit,
    public val onFavorite: (family.tv.RadioStation) -> Unit,
    public val onEdit: (family.tv.PersonalStation) -> Unit,
    public val onDelete: (String) -> Unit,
    public val onPendingDelete: (String) -> Unit,
    public val onReplace: (String) -> Unit,
    public val onQueryChange: (String) -> Unit,
    public val onSearch: (String) -> Unit,
    public val onBack: () -> Unit,
    public val onSave: () -> Unit,
    public val onCancel: () -> Unit,
    public val onOpen: () -> Unit,
    public val onClose: () -> Unit,
    public val onRetry: () -> Unit,
    public val onClear: () -> Unit,
    public val onRefresh: () -> Unit,
    public val onDismiss: () -> Unit,
    public val index: Int,
    public val count: Int,
    public val first: Int,
    public val last: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Thirty-eight fields are passed by position, then composer and changed. With so many String
     * and () -> Unit parameters, swapping two same-typed fields would still compile while mixing
     * up their values, so keep this order matched to the function.
     */
    public override fun invoke(composer: Composer, changed: Int): Any? {
        return discoverStationsRecompose(this.loading, this.searching, this.name, this.genre, this.country, this.stateName, this.city, this.language, this.query, this.emptyText, this.pendingDelete, this.editable, this.deletable, this.favorite, this.notice, this.enabled, this.modifier, this.onPreview, this.onFavorite, this.onEdit, this.onDelete, this.onPendingDelete, this.onReplace, this.onQueryChange, this.onSearch, this.onBack, this.onSave, this.onCancel, this.onOpen, this.onClose, this.onRetry, this.onClear, this.onRefresh, this.onDismiss, this.index, this.count, this.first, this.last, composer, changed)
    }
}
