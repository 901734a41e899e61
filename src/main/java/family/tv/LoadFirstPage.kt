/*
 * Fetches the filter's first page, at offset zero, from the repository on IO.
 */
package family.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFirstPage(
    repository: RadioRepository,
    requested: RadioFilter,
): RadioPage = withContext(Dispatchers.IO) {
    repository.page(requested, 0)
}
