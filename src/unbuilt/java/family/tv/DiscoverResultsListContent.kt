/*
 * Holds the arguments for discoverResultsListContent so the list body can be given as a single
 * block that takes a LazyListScope. Calling it with a scope forwards every stored value plus that
 * scope to the function. Here pendingDelete and selectedId may be null and onFocus takes an index,
 * unlike the string forms in the other holders.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

internal class DiscoverResultsListContent(
    public val loading: Boolean,
    public val items: List<family.tv.RadioBrowserStation>,
    public val favorites: List<family.tv.PersonalStation>,
    public val searching: Boolean,
    public val query: String,
    public val onQueryChange: (String) -> Unit,
    public val onSearch: (String) -> Unit,
    public val focusRequester: FocusRequester,
    public val focusedIndex: MutableIntState,
    public val onFocus: (Int) -> Unit,
    public val genre: String,
    public val country: String,
    public val stateName: String,
    public val city: String,
    public val language: String,
    public val draftName: String,
    public val pendingDelete: String?,
    public val onEdit: (family.tv.PersonalStation) -> Unit,
    public val selectedId: String?,
    public val onPreview: (family.tv.RadioStation) -> Unit,
    public val onFavorite: (family.tv.RadioStation) -> Unit,
    public val onDismiss: () -> Unit,
) : Function1<LazyListScope, Any?> {
    /**
     * The scope is appended last, and the field order must match the parameter order of
     * discoverResultsListContent.
     */
    public override fun invoke(scope: LazyListScope): Any? {
        return discoverResultsListContent(this.loading, this.items, this.favorites, this.searching, this.query, this.onQueryChange, this.onSearch, this.focusRequester, this.focusedIndex, this.onFocus, this.genre, this.country, this.stateName, this.city, this.language, this.draftName, this.pendingDelete, this.onEdit, this.selectedId, this.onPreview, this.onFavorite, this.onDismiss, scope)
    }
}
