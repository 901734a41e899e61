/*
 * Keeps read-only access to a picked folder, rebuilds the music index, and reports the outcome
 * through shared UI state.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun folderPickerSave(
    context: Context,
    uri: Uri,
    exportNote: MutableState<String>,
    reload: MutableIntState,
) {
    // Persisting runs before indexing; if either step throws, the failure note replaces the
    // success text.
    val message = try {
        ExternalMusicStore.persistReadOnly(context, uri)
        ExternalMusicStore.refreshIndex(context)
        "Folder saved in read-only mode. The index stays in private storage."
    } catch (error: Throwable) {
        "The folder permission could not be kept."
    }

    // State writes are switched to the main thread after the work finishes.
    withContext(Dispatchers.Main) {
        exportNote.value = message
        reload.intValue += 1
    }
}
