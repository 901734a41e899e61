package family.tv

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent

/**
 * Hands an unmatched query to Google TV's global search.
 *
 * Only the `query` extra is sent on `GLOBAL_SEARCH`, addressed to the given handler.
 */
object GoogleTvSearch {
    const val ACTION = "android.search.action.GLOBAL_SEARCH"
    const val opened = "No match in Family TV. Opened Google TV search."
    const val rejected = "No match in Family TV. Google TV did not accept an external search."

    fun intent(query: String, handler: ComponentName?): Intent? {
        val clean = query.trim()
        // A blank or whitespace-only query, or no handler, yields null and nothing is sent.
        if (clean.isEmpty() || handler == null) return null
        return Intent(ACTION).apply {
            setComponent(handler)
            putExtra(SearchManager.QUERY, clean)
            // NEW_TASK lets this intent start from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
