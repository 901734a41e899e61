/*
 * Fetches a match diagnosis for the current artist and title, reading both state values once when
 * invoked. It then hands the result to ApprovedDiagnosisUpdate on the main dispatcher.
 */
package family.tv.musicvision

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApprovedDiagnosisLoader(
    private val context: Context,
    private val artist: MutableState<String>,
    private val title: MutableState<String>,
    private val diagnosis: MutableState<ApprovedMatchDiagnosis?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = ApprovedCatalogImporter.diagnose(
            context.filesDir,
            artist.value,
            title.value
        )
        // The diagnosis state is written only after switching back to Main, not from the caller's
        // dispatcher.
        withContext(Dispatchers.Main, ApprovedDiagnosisUpdate(result, diagnosis))
    }
}
