/*
 * Three Long values, top, bottom and accent, identified by an id string.
 */
package family.tv

data class RadioPalette(
    val id: String,
    val top: Long,
    val bottom: Long,
    val accent: Long,
)
