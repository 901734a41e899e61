/*
 * Captures all inputs of discoverResultsRecompose, including the modifier and the delete,
 * pending-delete and replace callbacks, so it can be run again with only a Composer and an int.
 * Those three callbacks take a station id string, matching what DeleteStationAction and
 * ReplaceStationAction pass. Values are fixed when the object is built, so every later run sees
 * the same arguments.
 */
package family.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class DiscoverResultsRecompose(
    public val loading: Boolean,
    public val items: List<family.tv.RadioBrowserStation>,
    public val favorites: List<family.tv.PersonalStation>,
    public val searching: Boolean,
    public val notice: DiscoverNotice,
    public val count: Int,
    public val query: String,
    public val expanded: Boolean,
    public val genre: String,
    public val country: String,
    public val stateName: String,
    public val city: String,
    public val language: String,
    public val draftName: String,
    public val pendingDelete: String,
    public val selectedId: String,
    public val modifier: Modifier,
    public val onPreview: (family.tv.RadioStation) -> Unit,
    public val onFavorite: (family.tv.RadioStation) -> Unit,
    public val onEdit: (family.tv.PersonalStation) -> Unit,
    public val onDelete: (String) -> Unit,
    public val onPendingDelete: (String) -> Unit,
    public val onReplace: (String) -> Unit,
    public val onDismiss: () -> Unit,
    public val index: Int,
    public val tab: Int,
    public val columns: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Forwards the fields by position in declaration order, then composer and changed. Any change
     * to the field list must be mirrored in the called function's parameters, or values land in
     * the wrong slots.
     */
    public override fun invoke(composer: Composer, changed: Int): Any? {
        return discoverResultsRecompose(this.loading, this.items, this.favorites, this.searching, this.notice, this.count, this.query, this.expanded, this.genre, this.country, this.stateName, this.city, this.language, this.draftName, this.pendingDelete, this.selectedId, this.modifier, this.onPreview, this.onFavorite, this.onEdit, this.onDelete, this.onPendingDelete, this.onReplace, this.onDismiss, this.index, this.tab, this.columns, composer, changed)
    }
}
