/*
 * Holds station search criteria; the genre defaults to All and the country to unchosen.
 */
package family.tv

data class RadioFilter(
    val country: String = "",
    val state: String = "",
    val genre: String = "All",
    val name: String = "",
    val countryChosen: Boolean = false,
)
