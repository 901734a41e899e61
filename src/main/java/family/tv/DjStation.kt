/*
 * Data class pairing a station id and name with a url and a codec string.
 */
package family.tv

data class DjStation(
    val id: String,
    val name: String,
    val url: String,
    val codec: String,
)
