/*
 * Holds radio search filters and turns them into a URL-encoded query string, which always asks for
 * working stations by votes, highest first, with paging, and adds only the filters that are filled
 * in.
 */
package family.tv

import java.net.URLEncoder

data class WorldwideQuery(
    val name: String = "", val genre: String = "", val country: String = "", val state: String = "",
    val city: String = "", val language: String = "", val offset: Int = 0, val limit: Int = 20) {
    fun countryCode(): String = WorldwideRadio.countryCode(country)
    /**
     * True when a country was typed but no code could be derived for it.
     */
    fun unresolvedCountry(): Boolean = country.isNotBlank() && countryCode().isBlank()

    fun parameters(): String {
        // Throws IllegalArgumentException for a negative offset or a limit outside 1 to 100.
        require(offset >= 0 && limit in 1..100)
        val values = buildMap {
            put("hidebroken", "true"); put("order", "votes"); put("reverse", "true")
            put("limit", limit.toString()); put("offset", offset.toString())
            countryCode().takeIf { it.isNotBlank() }?.let { put("countrycode", it) }
            state.takeIf { it.isNotBlank() }?.let {
                // State is truncated to 80 characters and matched exactly.
                put("state", it.take(80)); put("stateExact", "true")
            }
            (name.ifBlank { city }).takeIf { it.isNotBlank() }?.let { put("name", it.take(100)) }
            // "All" in any case means no genre filter.
            genre.takeIf { it.isNotBlank() && !it.equals("All", true) }?.let {
                put("tag", RadioRules.queryTag(it).take(80))
            }
            language.takeIf { it.isNotBlank() }?.let { put("language", it.take(40)) }
        }
        // buildMap keeps insertion order, and form encoding turns spaces into "+".
        return values.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }
}
