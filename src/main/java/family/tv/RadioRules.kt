/*
 * Decides which radio stations fit a user's filter and may be played, and builds the query string
 * used to search for them. Genre names and tags go through one text normalizer and an alias table,
 * so spelling, accents and case differences still match. Location is resolved through
 * effectiveCountry and effectiveState, which matches, parameters and the labels all share. Filter
 * changes return copies rather than mutating, and station lists can be deduplicated or stepped
 * through while skipping failed ids.
 */
package family.tv

import java.net.URI
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale

object RadioRules {
    /**
     * The first five names come ahead of the alphabetical rest, so they lead wherever this list is
     * read in order.
     */
    val states = listOf("Tennessee", "Texas", "Florida", "California", "Louisiana") +
        listOf(
            "Alabama", "Alaska", "Arizona", "Arkansas", "Colorado", "Connecticut",
            "Delaware", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa",
            "Kansas", "Kentucky", "Maine", "Maryland", "Massachusetts", "Michigan",
            "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada",
            "New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina",
            "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island",
            "South Carolina", "South Dakota", "Utah", "Vermont", "Virginia", "Washington",
            "West Virginia", "Wisconsin", "Wyoming",
        )

    /**
     * "All" is the wildcard that genreMatches, queryTags and parameters handle before any
     * normalizing; every other entry goes through normalize before the alias lookup.
     */
    val genres = listOf(
        "All","Rock en español","Rock y Pop en Español","Pop Rock","Hard Rock","Heavy Metal","Funk","Funky","Dance Classics",
        "90s","Yacht Rock","Classic Rock","Rock & Roll","Rockabilly","Soft Rock",
        "Alternative Rock","Country","Country Rock","Classic Country","Oldies",
        "50s","60s","70s","80s","Disco","Swing","Jazz","Blues","Salsa","Merengue","Bachata",
        "Boleros","Easy Listening","Classical","News","Talk Radio","Sports",
    )

    private val marks = Regex("\\p{M}+")
    private val spaces = Regex("\\s+")
    /**
     * Keys and values are already in normalized form. A genre with no key, such as "jazz", accepts
     * only its own normalized name.
     */
    private val aliases = mapOf(
        "rock en espanol" to setOf("rock en espanol", "rock espanol", "spanish rock", "rock latino"),
        "rock y pop en espanol" to setOf("rock y pop en espanol", "rock en espanol", "rock espanol", "spanish rock", "rock latino", "rock pop latino", "pop latino"),
        "pop rock" to setOf("pop rock", "poprock"),
        "classic rock" to setOf("classic rock"),
        "hard rock" to setOf("hard rock", "hardrock"),
        "heavy metal" to setOf("heavy metal", "metal"),
        "alternative rock" to setOf("alternative rock", "alternative"),
        "soft rock" to setOf("soft rock", "softrock"),
        "funk" to setOf("funk", "funky", "funk classics"),
        "funky" to setOf("funk", "funky", "funk classics"),
        "disco" to setOf("disco", "disco classics", "dance classics"),
        "dance classics" to setOf("disco classics", "dance classics", "disco"),
        "70s" to setOf("70s", "1970s", "70s hits"),
        "80s" to setOf("80s", "1980s", "80s hits"),
        "90s" to setOf("90s", "1990s", "90s hits"),
        "yacht rock" to setOf("yacht rock"),
        "talk radio" to setOf("talk", "talk radio"),
        "rock & roll" to setOf("rock and roll", "rock & roll", "rock n roll"),
        "rockabilly" to setOf("rockabilly"),
        "country" to setOf("country", "country rock"),
        "country rock" to setOf("country rock"),
        "swing" to setOf("swing", "big band", "neo-swing", "neo swing", "crooners"),
    )

    /**
     * United States and Puerto Rico come first, then the blank code labelled "All", then every
     * other ISO code sorted by its English display name.
     */
    val countries = listOf("US" to "United States", "PR" to "Puerto Rico") + listOf("" to "All") +
        Locale.getISOCountries()
            .filterNot { it == "US" || it == "PR" }
            .map { it to Locale("", it).getDisplayCountry(Locale.ENGLISH) }
            .sortedBy { it.second }

    /**
     * NFD splits accented letters into base letter plus mark so the marks regex can drop the mark,
     * for example "Rock en Español" becomes "rock en espanol" and "Neo-Swing" becomes "neo swing".
     */
    private fun normalize(value: String) = Normalizer
        .normalize(value, Normalizer.Form.NFD)
        .replace(marks, "").lowercase(Locale.ROOT)
        .replace("'", "").replace("-", " ").replace(spaces, " ").trim()

    /**
     * Each tag piece must equal an accepted spelling exactly, so "Funky" matches the tags
     * "rock;funk classics" but "Rock" does not match "classic rock".
     */
    fun genreMatches(tags: String, genre: String): Boolean {
        if (genre == "All") return true
        val requested = normalize(genre)
        val accepted = aliases[requested] ?: setOf(requested)
        return tags.split(',', ';', '|').any { normalize(it) in accepted }
    }

    /**
     * Name text is compared as a normalized substring, which ignores case and accents. Spanish
     * rock/pop returns before the location test, in line with effectiveCountry, and a blank
     * country or state means any.
     */
    fun matches(station: RadioStation, filter: RadioFilter): Boolean {
        if (!ContentPolicy.allowed(station.name, listOf(station.tags), station.id)) return false
        if (!genreMatches(station.tags, filter.genre)) return false
        if (filter.name.isNotBlank() && !normalize(station.name).contains(normalize(filter.name))) return false
        if (normalize(filter.genre) == "rock y pop en espanol") return true
        val country = effectiveCountry(filter)
        val state = effectiveState(filter)
        return (country.isBlank() || station.country.equals(country, true)) &&
            (state.isBlank() || station.state.equals(state, true))
    }

    /**
     * Clears only the typed name and keeps the genre and location.
     */
    fun panelFilter(filter: RadioFilter) = filter.copy(name = "")

    // Spanish rock/pop is searched without any location restriction.
    fun effectiveCountry(filter: RadioFilter): String =
        if (normalize(filter.genre) == "rock y pop en espanol") "" else filter.country

    /**
     * A state counts only under the US, so country "PR" with state "Texas" yields "".
     */
    fun effectiveState(filter: RadioFilter): String =
        if (effectiveCountry(filter) == "US" && filter.state.isNotBlank()) filter.state else ""

    /**
     * A blank country the user never chose shows as "United States", while one chosen blank shows
     * "All". An unknown code shows as the code itself.
     */
    fun countryLabel(filter: RadioFilter): String = when {
        !filter.countryChosen && filter.country.isBlank() -> "United States"
        filter.country.isBlank() -> "All"
        else -> countries.firstOrNull { it.first == filter.country }?.second ?: filter.country
    }
    fun stateLabel(filter: RadioFilter): String = filter.state.ifBlank { "All" }
    fun cityLabel(): String = "All"

    /**
     * Picking a country always clears the state.
     */
    fun selectCountry(filter: RadioFilter, country: String): RadioFilter =
        filter.copy(country = country, state = "", countryChosen = true)

    /**
     * A blank state clears only the state. Otherwise a chosen, non-blank country is kept and the
     * US is forced in every other case, so an untouched filter plus "Ohio" becomes country "US".
     */
    fun selectState(filter: RadioFilter, state: String): RadioFilter =
        if (state.isBlank()) filter.copy(state = "")
        else filter.copy(
            country = if (filter.countryChosen && filter.country.isNotBlank()) filter.country else "US",
            state = state,
            countryChosen = true,
        )

    fun selectCity(filter: RadioFilter): RadioFilter = filter

    /**
     * The primary tag comes first, then the sorted aliases with duplicates removed. For example,
     * "Talk Radio" normalizes to "talk radio", which gives "talk" and then the aliases "talk",
     * "talk radio", so the result is ["talk", "talk radio"].
     */
    fun queryTags(genre: String): List<String> {
        if (genre == "All") return listOf("")
        val requested = normalize(genre)
        val primary = when (requested) {
            "talk radio" -> "talk"
            "rock & roll" -> "rock and roll"
            else -> requested
        }
        return (listOf(primary) + aliases[requested].orEmpty().sorted()).distinct()
    }

    /**
     * The list is never empty, so first() cannot throw.
     */
    fun queryTag(genre: String): String = queryTags(genre).first()

    /**
     * Any URI parse exception becomes false.
     */
    fun safeUrl(value: String) = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)
    /**
     * Tags are split only on commas. A station tagged only "trap, reggaeton" is rejected, while
     * "trap, pop" or no tags at all is kept.
     */
    fun curated(tags: String): Boolean {
        val words = tags.lowercase(Locale.ROOT).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return words.isEmpty() || words.any { it !in setOf("trap", "reggaeton", "reggaetón") }
    }

    fun eligible(s: RadioStation, checkOk: Boolean) =
        checkOk && (ContentPolicy.allowed(s.name, listOf(s.tags), s.id) && s.id.isNotBlank() && s.name.isNotBlank() && safeUrl(s.url) && curated(s.tags) &&
            (s.external || s.codec.uppercase(Locale.ROOT) in setOf("MP3", "AAC", "AAC+", "AACPLUS", "HLS") || s.url.substringBefore('?').endsWith(".m3u8", true)))

    /**
     * Both maps point at positions in result, so a later station that shares either the id or the
     * URL merges into the first entry instead of being added.
     */
    fun unique(stations: List<RadioStation>): List<RadioStation> {
        val result = mutableListOf<RadioStation>()
        val ids = HashMap<String, Int>()
        val urls = HashMap<String, Int>()
        for (station in stations) {
            if (!ContentPolicy.allowed(station.name, listOf(station.tags), station.id)) continue
            val found = ids[station.id] ?: urls[station.url]
            if (found == null) {
                result += station
                ids[station.id] = result.lastIndex
                urls[station.url] = result.lastIndex
            } else {
                // Keep the first entry but prefer a safe logo over a blank one.
                val current = result[found]
                // An unsafe logo on a duplicate counts as blank and is never copied over.
                val logo = station.logo.takeIf(::safeUrl).orEmpty()
                if (current.logo.isBlank() && logo.isNotBlank()) result[found] = current.copy(logo = logo)
            }
        }
        return result
    }

    fun next(
        stations: List<RadioStation>,
        current: String?,
        delta: Int,
        failed: Set<String>,
    ): RadioStation? {
        // External stations are never chosen. Failed ids stay in the order passed to
        // ViewingRules.next but are left out of the healthy set, and a selected id with no
        // matching station gives null.
        val selectable = stations.filter { ContentPolicy.allowed(it.name, listOf(it.tags), it.id) && !it.external }
        val ids = selectable.map { it.id }
        val healthy = selectable.filterNot { it.id in failed }.map { it.id }.toSet()
        val selected = ViewingRules.next(ids, current, delta, healthy)
        return selectable.firstOrNull { it.id == selected }
    }

    /**
     * Fetches 100 stations per page sorted by votes in descending order, without broken entries. A
     * negative offset throws IllegalArgumentException, and the linked map keeps the parameter
     * order fixed.
     */
    fun parameters(f: RadioFilter, offset: Int = 0, tagOverride: String? = null): String {
        require(offset >= 0)
        val query = linkedMapOf(
            "hidebroken" to "true",
            "order" to "votes",
            "reverse" to "true",
            "limit" to "100",
            "offset" to offset.toString(),
        )
        val country = effectiveCountry(f)
        val state = effectiveState(f)
        if (country.isNotBlank()) query["countrycode"] = country
        if (state.isNotBlank()) {
            query["state"] = state
            query["stateExact"] = "true"
        }
        if (f.name.isNotBlank()) query["name"] = f.name.take(100)
        // tagOverride lets a caller retry with another entry from queryTags. Without it "Rock &
        // Roll" sends tag=rock+and+roll, because URLEncoder encodes spaces as plus signs.
        if (f.genre != "All") query["tag"] = (tagOverride ?: queryTag(f.genre))
        return query.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
    }
}
