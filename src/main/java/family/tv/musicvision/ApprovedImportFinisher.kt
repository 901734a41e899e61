/*
 * Applies an import's outcome to UI state: it shows the message, clears any stale diagnosis, ends
 * busy and increments reload.
 */
package family.tv.musicvision

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApprovedImportFinisher(
    private val message: String,
    private val note: MutableState<String>,
    private val diagnosis: MutableState<ApprovedMatchDiagnosis?>,
    private val busy: MutableState<Boolean>,
    private val reload: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        note.value = message
        diagnosis.value = null
        busy.value = false
        // Observers of reload get a new value after every import, even when the message text
        // repeats, e.g. 3 becomes 4.
        reload.intValue = reload.intValue + 1
    }
}
