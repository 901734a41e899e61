/*
 * Imports a picked catalog document and posts the resulting message to UI state on the main
 * thread, bumping a reload counter so readers refresh.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun catalogPickerImport(
    context: Context,
    uri: Uri,
    exportNote: MutableState<String>,
    reload: MutableIntState,
) {
    // Any throwable from the import becomes a fixed failure note, so a message is always shown.
    val message = try {
        CatalogStore.importDocument(context, uri)
    } catch (error: Throwable) {
        "Catalog was not imported. The previous catalog is unchanged."
    }

    withContext(Dispatchers.Main) {
        exportNote.value = message
        reload.intValue = reload.intValue + 1
    }
}
