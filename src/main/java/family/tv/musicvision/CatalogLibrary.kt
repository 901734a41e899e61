/*
 * Parsed catalog with accepted videos, collections, preferences and rejection tags.
 */
package family.tv.musicvision

data class CatalogLibrary(
    val schemaVersion: Int,
    val generatedAtUtc: String,
    val playbackPolicy: String,
    val preferences: CatalogShufflePreferences,
    val collections: List<CatalogCollection>,
    val videos: List<CatalogVideo>,
    val rejected: List<String>
) {
    fun assignments(): Int = videos.sumOf { it.genres.size }
    /**
     * Matches IDs ignoring case and returns the first match.
     */
    fun video(id: String): CatalogVideo? = videos.firstOrNull { it.id.equals(id, true) }
}
