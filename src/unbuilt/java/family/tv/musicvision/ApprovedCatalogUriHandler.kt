package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the picked document, or null, to onDocumentPicked along with the UI state that an
 * import updates.
 */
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
