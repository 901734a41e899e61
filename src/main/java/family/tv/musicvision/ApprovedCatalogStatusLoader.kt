/*
 * Reads the approved catalog status from the app's files directory; the passed scope is not used.
 */
package family.tv.musicvision

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ApprovedCatalogStatusLoader(
    private val context: Context
) : suspend (CoroutineScope) -> ApprovedCatalogStatus {
    override suspend fun invoke(scope: CoroutineScope): ApprovedCatalogStatus =
        ApprovedCatalogImporter.status(context.filesDir)
}
