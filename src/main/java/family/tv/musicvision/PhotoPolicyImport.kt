/*
 * Imports a photo policy document from a URI, then publishes the resulting note and bumps a reload
 * counter on the main dispatcher.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPhotoPolicy(
    context: Context,
    uri: Uri,
    exportNote: MutableState<String>,
    reload: MutableIntState,
) {
    // Any exception from the import is turned into a fixed failure note instead of propagating.
    val note = runCatching {
        PhotoPolicyStore.importDocument(context, uri)
    }.getOrElse {
        "Photo policy was not imported. The previous policy is unchanged."
    }
    withContext(Dispatchers.Main) {
        exportNote.value = note
        // The counter also increments after a failed import, so readers reload either way.
        reload.intValue += 1
    }
}
