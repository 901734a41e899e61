/*
 * Row content labelled "Open app" only when the installed map holds true for the entry's id; a
 * missing or false value shows "Open official site".
 */
package family.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class OpenLabel(
    private val entry: TvEntry,
    private val installedDelegate: MutableState<Map<String, Boolean>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text(if (installedDelegate.value[entry.id] == true) "Open app" else "Open official site")
    }
}
