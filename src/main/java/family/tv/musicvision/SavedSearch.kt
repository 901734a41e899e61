/*
 * Holds one search's query settings together with its results and status.
 */
package family.tv.musicvision

data class SavedSearch(
    val text: String,
    val mode: String,
    val limit: Int,
    val openedId: String,
    val results: List<TvHit>,
    val status: String
)
