/*
 * Reads stations cached for the filter on IO. A missing cache entry gives an empty list.
 */
package family.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSavedRows(
    store: RadioStore,
    requested: RadioFilter,
): List<RadioStation> = withContext(Dispatchers.IO) {
    store.cached(requested).orEmpty()
}
