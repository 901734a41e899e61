/*
 * Packs every argument of discoverLayoutRecompose into one object so the layout can be run again
 * from just a Composer and an int. The fields are fixed at construction, so each invoke reuses the
 * same values, and only the composer and changed int come from the caller. Two fields use
 * star-projected function types, so their argument types are not checked here.
 */
package family.tv

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function7

internal class DiscoverLayoutRecompose(
    public val loading: Boolean,
    public val items: List<family.tv.RadioBrowserStation>,
    public val favorites: List<family.tv.PersonalStation>,
    public val searching: Boolean,
    public val query: String,
    public val emptyText: String,
    public val expanded: Boolean,
    public val genre: String,
    public val country: String,
    public val count: Int,
    public val selectedId: String,
    public val onQueryChange: (String) -> Unit,
    public val onSearch: () -> Unit,
    public val onFocus: (String) -> Unit,
    public val onEditDraft: Function2<*, *, *>,
    public val onDismiss: () -> Unit,
    public val onClear: () -> Unit,
    public val content: Function7<*, *, *, *, *, *, *, *>,
    public val onPreview: (family.tv.RadioStation) -> Unit,
    public val onFavorite: (family.tv.RadioStation) -> Unit,
    public val onEdit: (family.tv.PersonalStation) -> Unit,
    public val onDelete: () -> Unit,
    public val onPendingDelete: (String) -> Unit,
    public val onReplace: () -> Unit,
    public val index: Int,
    public val tab: Int,
    public val columns: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Whatever discoverLayoutRecompose returns is passed back unchanged.
     */
    public override fun invoke(composer: Composer, changed: Int): Any? {
        // Arguments go by position in declaration order, with composer and changed last. Adding,
        // removing or reordering a field means changing this call and the target function
        // together.
        return discoverLayoutRecompose(this.loading, this.items, this.favorites, this.searching, this.query, this.emptyText, this.expanded, this.genre, this.country, this.count, this.selectedId, this.onQueryChange, this.onSearch, this.onFocus, this.onEditDraft, this.onDismiss, this.onClear, this.content, this.onPreview, this.onFavorite, this.onEdit, this.onDelete, this.onPendingDelete, this.onReplace, this.index, this.tab, this.columns, composer, changed)
    }
}
