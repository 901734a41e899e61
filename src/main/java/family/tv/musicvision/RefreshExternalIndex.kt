/*
 * Refreshes the external music index, then on the main thread shows the outcome message and
 * increments the reload counter.
 */
package family.tv.musicvision

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshExternalIndex(context: Context, exportNote: MutableState<String>, reload: MutableIntState) {
    // If the refresh throws, a fixed fallback message is shown and the exception does not
    // propagate.
    val message = runCatching {
        ExternalMusicStore.refreshIndex(context).message
    }.getOrElse {
        "The folder could not be read. External files are unchanged."
    }
    withContext(Dispatchers.Main) {
        exportNote.value = message
        reload.intValue = reload.intValue + 1
    }
}
