/*
 * Runs a station logo import from the given document URI and turns any exception into a fixed
 * message.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import family.tv.StationLogoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importStationLogos(
    context: Context,
    uri: Uri,
    exportNote: MutableState<String>,
    reload: MutableIntState,
) {
    val note = runCatching {
        StationLogoStore.importDocument(context, uri)
    }.getOrElse {
        "Station logos were not imported. The previous station logos are unchanged."
    }
    // The note and the reload counter change are written on the main dispatcher, after the import
    // has finished.
    withContext(Dispatchers.Main) {
        exportNote.value = note
        // The counter increments on failure as well.
        reload.intValue += 1
    }
}
