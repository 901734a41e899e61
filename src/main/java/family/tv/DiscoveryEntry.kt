/*
 * Holds one discovery entry's id, name, country, languages, categories and website as read-only
 * properties.
 */
package family.tv

internal data class DiscoveryEntry(
    val id: String,
    val name: String,
    val country: String,
    val languages: List<String>,
    val categories: List<String>,
    val website: String,
)
