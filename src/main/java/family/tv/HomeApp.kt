/*
 * Describes one home-screen app entry: identity, labels, candidate package names and a URL.
 */
package family.tv

data class HomeApp(
    val id: String,
    val name: String,
    val detail: String,
    val packages: List<String>,
    val url: String,
)
