/*
 * Saves the journey photo report and shows the message it returns, or a fallback if saving throws,
 * on the main thread.
 */
package family.tv.musicvision

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveJourneyReport(context: Context, exportNote: MutableState<String>) {
    val message = runCatching {
        JourneyPhotoReport.save(context)
    }.getOrElse {
        "Journey photo report could not be read. Stored pictures were not changed."
    }
    withContext(Dispatchers.Main) {
        exportNote.value = message
    }
}
