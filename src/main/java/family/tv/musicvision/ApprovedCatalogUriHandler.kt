/*
 * Turns a document-picker result into a background catalog import. The handler is a function
 * object that forwards to onDocumentPicked. That function sets busy and launches
 * ApprovedImportPicker on the IO dispatcher, and the coroutine later records the message and
 * clears busy on the main thread.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ApprovedCatalogUriHandler(
    private val scope: CoroutineScope,
    private val note: MutableState<String>,
    private val context: Context,
    private val diagnosis: MutableState<ApprovedMatchDiagnosis?>,
    private val busy: MutableState<Boolean>,
    private val reload: MutableIntState
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = onDocumentPicked(scope, note, context, diagnosis, busy, reload, uri)
}

/** A null uri (picker closed) changes nothing; otherwise the import runs off the main thread while busy. */
internal fun onDocumentPicked(
    scope: CoroutineScope,
    note: MutableState<String>,
    context: Context,
    diagnosis: MutableState<ApprovedMatchDiagnosis?>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
    uri: Uri?,
) {
    if (uri == null) return
    busy.value = true
    // The same state holders go to the picker so that its finisher can reset busy and bump reload
    // once the import ends, whether it succeeded or failed.
    scope.launch(Dispatchers.IO, block = ApprovedImportPicker(context, uri, note, diagnosis, busy, reload))
}
