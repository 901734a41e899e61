/*
 * Forgets the stored external music folder, then on the main thread sets a note for the user and
 * increments a reload counter.
 */
package family.tv.musicvision

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun forgetExternalFolder(context: Context, exportNote: MutableState<String>, reload: MutableIntState) {
    runCatching {
        ExternalMusicStore.forget(context)
    }
    withContext(Dispatchers.Main) {
        exportNote.value = "Folder forgotten. The private index is kept."
        // The exact value does not matter; adding one makes every call a new state change.
        reload.intValue = reload.intValue + 1
    }
}
