/*
 * Stores a finished diagnosis in its state holder; ApprovedDiagnosisLoader runs it through
 * withContext on the main dispatcher.
 */
package family.tv.musicvision

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApprovedDiagnosisUpdate(
    private val result: ApprovedMatchDiagnosis,
    private val diagnosis: MutableState<ApprovedMatchDiagnosis?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        diagnosis.value = result
    }
}
