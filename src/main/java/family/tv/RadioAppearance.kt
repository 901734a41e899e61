/*
 * Holds radio screen appearance choices as string codes, each with a default.
 */
package family.tv

data class RadioAppearance(
    val mode: String = "CLASSIC",
    val season: String = "AUTUMN",
    val custom: String = "LAGO",
    val layout: String = "CLASSIC",
    val font: String = "STANDARD",
    val photo: String = "",
)
