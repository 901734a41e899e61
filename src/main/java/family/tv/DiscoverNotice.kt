/*
 * Carries a notice's primary text plus optional secondary text, empty by default.
 */
package family.tv

data class DiscoverNotice(
    val primary: String,
    val secondary: String = "",
)
