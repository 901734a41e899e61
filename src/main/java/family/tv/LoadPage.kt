/*
 * Fetches the filter's page at a caller-chosen offset from the repository, on the IO dispatcher.
 */
package family.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPage(
    repository: RadioRepository,
    requested: RadioFilter,
    offset: Int,
): RadioPage = withContext(Dispatchers.IO) {
    repository.page(requested, offset)
}
