package family.tv.musicvision

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDay(
    context: Context,
    exportNote: MutableState<String>
) {
    // Any failure in the export becomes a fixed failure note, so a note is always set for the day
    // export.
    val note = runCatching {
        val exported = SongExport.exportDay(context)
        "Day exported: ${exported.playCount} · ${exported.jsonFile.name} / ${exported.csvFile.name}"
    }.getOrElse {
        "The day export did not finish."
    }
    // The note is UI state, so it is set on the main thread
    withContext(Dispatchers.Main) {
        setExportNote(exportNote, note)
    }
}
