/*
 * Runs the repository's worldwide search for the query on the IO dispatcher, returning one page.
 */
package family.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWorldwidePage(
    repository: RadioRepository,
    requested: WorldwideQuery,
): RadioPage = withContext(Dispatchers.IO) {
    repository.searchWorldwide(requested)
}
