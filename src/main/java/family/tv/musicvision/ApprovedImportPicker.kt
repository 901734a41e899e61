/*
 * Runs one catalog import on a background coroutine and reports the result back. Any Throwable
 * from importDocument becomes a fixed failure message, so the finisher runs on both the success
 * and failure paths.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class ApprovedImportPicker(
    private val context: Context,
    private val uri: Uri,
    private val note: MutableState<String>,
    private val diagnosis: MutableState<ApprovedMatchDiagnosis?>,
    private val busy: MutableState<Boolean>,
    private val reload: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = try {
            ApprovedCatalogImporter.importDocument(context, uri)
        } catch (_: Throwable) {
            "Import failed. Previous catalog unchanged."
        }
        // NonCancellable lets the finisher run even if the launching scope is cancelled
        // mid-import, so busy is not left true.
        withContext(
            Dispatchers.Main + NonCancellable,
            ApprovedImportFinisher(message, note, diagnosis, busy, reload)
        )
    }
}
