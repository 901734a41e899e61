/*
 * Resolves a requested artist name against a JSON search response and builds search queries and
 * filters for finding that artist's pictures. parse turns the response into Candidate values, and
 * choose keeps those matching the requested name without conflicting context, then returns Ready,
 * Ambiguous or Unavailable. A Ready Resolved value then drives queries, chooseCategory and
 * acceptsFile, which filter titles, categories and descriptions by whole-word matches on
 * space-padded compacted text. conflictingContext is the shared veto, and it is relaxed only by
 * words in the artist's own disambiguation or genres.
 */
package family.tv.musicvision

import org.json.JSONArray
import org.json.JSONObject

object ArtistIdentity {
    // Results checked before this time are treated as stale.
    const val REVISION_MS = 1792962000000L

    /**
     * Chooses the query set in queries and the scores in qualifier.
     */
    enum class Kind { BAND, SOLO, OTHER }

    data class Candidate(
        val id: String,
        val name: String,
        val sortName: String,
        val type: String,
        val country: String,
        val disambiguation: String,
        val score: Int,
        val aliases: List<String>,
        val tags: List<String>,
    )

    data class Resolved(
        val name: String,
        val mbid: String,
        val kind: Kind,
        val country: String,
        val genres: List<String>,
        val disambiguation: String,
        val aliases: List<String>,
        val sortName: String,
    )

    /**
     * Ambiguous means several strong, distinct candidates are too close to pick one; Unavailable
     * means nothing usable was found or the JSON could not be read.
     */
    sealed class Lookup {
        data class Ready(val artist: Resolved) : Lookup()
        data object Ambiguous : Lookup()
        data object Unavailable : Lookup()
    }

    /**
     * Unparseable JSON or a missing "artists" array gives Unavailable. Non-object entries are
     * skipped, and absent fields become empty strings or a score of 0 through the opt getters.
     */
    fun parse(json: String, requested: String): Lookup {
        val list = try {
            JSONObject(json).optJSONArray("artists")
        } catch (_: Throwable) {
            null
        } ?: return Lookup.Unavailable
        val candidates = (0 until list.length()).mapNotNull { index ->
            val value = list.optJSONObject(index) ?: return@mapNotNull null
            Candidate(
                id = value.optString("id"),
                name = value.optString("name"),
                sortName = value.optString("sort-name"),
                type = value.optString("type"),
                country = value.optString("country"),
                disambiguation = value.optString("disambiguation"),
                score = value.optInt("score"),
                aliases = jsonStrings(value.optJSONArray("aliases"), "name"),
                tags = jsonStrings(value.optJSONArray("tags"), "name"),
            )
        }
        return choose(requested, candidates)
    }

    fun choose(requested: String, candidates: List<Candidate>): Lookup {
        // Each candidate must match the request by name, sort name or alias, and must not be a
        // character or carry conflicting context.
        val usable = candidates.filter { matchesRequested(requested, it) && !blockedCandidate(it) }
        if (usable.isEmpty()) return Lookup.Unavailable
        // The sort is stable, so candidates with tied scores keep their input order and the
        // earlier one wins.
        val sorted = usable.sortedByDescending { it.score }
        val selected = sorted.first()
        // With a top score of 100, a different id scoring 92 makes the result Ambiguous (92 >= 90
        // and 100 - 92 = 8 < 20). A candidate scoring 85, or one repeating the selected id, does
        // not.
        val ambiguous = sorted.drop(1).any {
            it.id != selected.id && it.score >= 90 && selected.score - it.score < 20
        }
        return if (ambiguous) Lookup.Ambiguous else Lookup.Ready(resolve(requested, selected))
    }

    /**
     * Builds an ordered list of distinct search strings. Blank parts are dropped by words, so a
     * missing demonym, genre or member simply shortens a query.
     */
    fun queries(artist: Resolved, members: List<String> = emptyList()): List<String> {
        val demonym = demonym(artist.country)
        val genre = artist.genres.firstOrNull().orEmpty()
        // Member names that ArtworkLibrary flags as ambiguous are skipped, so the last band query
        // may end up with no member.
        val member = members.firstOrNull { !ArtworkLibrary.ambiguous(it) }.orEmpty()
        val values = when (artist.kind) {
            // For "Foo" with no country, genre or member, the first query is "Foo band musicians"
            // and the last collapses to "Foo band". distinct then removes that duplicate, leaving
            // five.
            Kind.BAND -> listOf(
                words(artist.name, demonym, genre, "band", "musicians"),
                words(artist.name, "band"),
                words(artist.name, "musical", "group"),
                words(artist.name, "band", "members"),
                words(artist.name, "band", "live", "concert"),
                words(artist.name, demonym, genre, "band", member),
            )
            Kind.SOLO -> listOf(
                words(artist.name, "singer", "musician"),
                words(fullerName(artist) ?: artist.name, "singer", "musician"),
                words(artist.name, "musician", "portrait"),
                words(artist.name, "live", "performance"),
            )
            Kind.OTHER -> {
                // An unresolved artist with no mbid gets several guessed role queries; a resolved
                // OTHER artist is searched by bare name only.
                if (artist.mbid.isBlank()) listOf(
                    words(artist.name, "band"),
                    words(artist.name, "musical", "group"),
                    words(artist.name, "musician"),
                    words(artist.name, "singer"),
                )
                else listOf(artist.name)
            }
        }
        return values.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Picks one category title, re-prefixed with "Category:", or returns null. A score-3 qualifier
     * wins first. When there is no mbid, the best-scoring qualifier is used. Otherwise a title
     * equal to the name is taken, but only if no listed title carries a bare veto word. After that
     * it falls back to the best qualifier.
     */
    fun chooseCategory(titles: List<String>, artist: Resolved): String? {
        val clean = titles.map { it.removePrefix("Category:").trim() }.filter { it.isNotBlank() }
        val qualifiers = clean.filter { qualifier(it, artist) != null }
        val strong = qualifiers.filter { (qualifier(it, artist) ?: 0) >= 3 }
        // Every entry in strong scores 3, so maxBy returns the first one.
        if (strong.isNotEmpty()) return "Category:${strong.maxBy { qualifier(it, artist) ?: 0 }}"
        if (artist.mbid.isBlank()) return qualifiers.maxByOrNull { qualifier(it, artist) ?: 0 }?.let { "Category:$it" }
        val exact = clean.firstOrNull {
            it.equals(artist.name, ignoreCase = true) && !conflictingContext(it, artist)
        }
        if (exact != null && clean.none(::fictionalSibling)) return "Category:$exact"
        return qualifiers.maxByOrNull { qualifier(it, artist) ?: 0 }?.let { "Category:$it" }
    }

    // A file must be anchored by its categories and name the artist (and the member, if given)
    // as whole words in its title or description.
    fun acceptsFile(
        artist: Resolved,
        title: String,
        description: String,
        categories: String,
        member: String? = null,
    ): Boolean {
        // Files are only accepted for artists resolved to an mbid. The checks run from the
        // cheapest structural ones to the text-content heuristics.
        if (artist.mbid.isBlank()) return false
        val text = "$title $description"
        // A member whose identity equals the band's cannot be told apart from the band itself, so
        // the file is refused.
        if (member != null && ArtworkLibrary.sameIdentity(artist.name, member)) return false
        if (!categoryAnchored(categories, artist, member)) return false
        if (member != null) {
            if (!mentions(text, member)) return false
            // When a member is named, the band may be named in the categories instead of the title
            // or description.
            if (!mentions("$text $categories", artist.name)) return false
        } else if (!mentions(text, artist.name)) return false
        if (conflictingContext("$text $categories", artist)) return false
        if (notAPortrait(text)) return false
        return depictsMusician(text, member)
    }

    /**
     * Splits the category blob on pipes, newlines and semicolons and turns underscores into
     * spaces. Anchoring then needs a score-3 qualifier such as "Foo (band)" for a band, or a
     * category naming the member.
     */
    private fun categoryAnchored(categories: String, artist: Resolved, member: String?): Boolean {
        val values = categories.split('|', '\n', ';')
            .map { it.trim().removePrefix("Category:").replace('_', ' ').trim() }
            .filter { it.isNotBlank() }
        if (values.any { (qualifier(it, artist) ?: 0) >= 3 }) return true
        if (member != null && values.any { mentions(it, member) }) return true
        return false
    }

    /**
     * Returns true for derived or indirect images. Any indirect-subject word decides it at once,
     * while "cover" only counts when no stage word is present.
     */
    private fun notAPortrait(blob: String): Boolean {
        val compacted = SongNormalizer.compact(blob)
        if (compacted.isBlank()) return false
        val koha = " $compacted "
        if (indirectSubject.any { koha.contains(" $it ") }) return true
        val staged = listOf(" live ", " concert ", " stage ", " performing ")
            .any { koha.contains(it) }
        return !staged && (koha.contains(" cover ") || compacted.endsWith(" cover"))
    }

    // Clothing words only pass when stage or portrait context backs them up.
    private fun depictsMusician(blob: String, member: String?): Boolean {
        // With a member given, any image without unbacked clothing words passes. Without a member,
        // a stage or portrait word is required.
        val text = " ${SongNormalizer.compact(blob)} "
        val badge = listOf(" shirt ", " tshirt ", " t shirt ", " jersey ", " hoodie ", " slogan ", " costume ")
            .any { text.contains(it) }
        val stage = listOf(
            " live ", " concert ", " stage ", " performing ", " performance ",
            " portrait ", " publicity ", " singer ", " musician ", " band ",
        ).any { text.contains(it) }
        if (badge && !stage) return false
        if (member != null) return true
        return stage
    }

    /**
     * The found name must share the requested identity. A null artist means no disambiguation or
     * genre words exempt a conflict word found in the name or hint.
     */
    fun acceptsProvider(artist: Resolved?, requested: String, foundName: String, hint: String = ""): Boolean {
        if (!ArtworkLibrary.sameIdentity(requested, foundName)) return false
        return !conflictingContext("$foundName $hint", artist)
    }

    fun soleProvider(
        foundNames: List<String>,
        requested: String,
        mbids: List<String> = emptyList(),
        expectedMbid: String = "",
    ): Boolean {
        // True when exactly one found name matches. Otherwise true only when exactly one listed
        // mbid equals the expected one, ignoring case; zero or several matches give false.
        if (foundNames.count { ArtworkLibrary.sameIdentity(requested, it) } == 1) return true
        if (expectedMbid.isBlank()) return false
        return mbids.count { it.equals(expectedMbid, ignoreCase = true) } == 1
    }

    /**
     * True when the name's key words appear as one contiguous run of whole words in the compacted
     * blob. A name whose key has no words never matches, and a blob shorter than the name yields
     * no windows, so it is false.
     */
    fun mentions(blob: String, name: String): Boolean {
        val words = SongNormalizer.compact(blob).split(" ").filter { it.isNotBlank() }
        val expected = ArtworkLibrary.artistKey(name).split(" ").filter { it.isNotBlank() }
        if (expected.isEmpty()) return false
        return words.windowed(expected.size).any { it == expected }
    }

    /**
     * Timestamps at or below the 1_000_000_000_000 threshold, such as 0 for never checked, are not
     * treated as stale.
     */
    fun stale(checkedAtMs: Long): Boolean =
        checkedAtMs > 1_000_000_000_000L && checkedAtMs < REVISION_MS

    private fun resolve(requested: String, candidate: Candidate): Resolved {
        val kind = kindOf(candidate)
        return Resolved(
            name = SongNormalizer.display(requested),
            mbid = candidate.id,
            kind = kind,
            country = candidate.country,
            genres = genres(candidate.tags),
            disambiguation = candidate.disambiguation,
            aliases = candidate.aliases,
            sortName = candidate.sortName,
        )
    }

    private fun matchesRequested(requested: String, candidate: Candidate): Boolean {
        if (ArtworkLibrary.sameIdentity(requested, candidate.name)) return true
        if (candidate.sortName.isNotBlank() && ArtworkLibrary.sameIdentity(requested, candidate.sortName)) return true
        return candidate.aliases.any { ArtworkLibrary.sameIdentity(requested, it) }
    }

    private fun blockedCandidate(candidate: Candidate): Boolean {
        val type = candidate.type.lowercase()
        // Character and fictional types are rejected outright. The remaining context is checked
        // with no artist, so no conflict word is exempted.
        if (type == "character" || type.contains("fictional")) return true
        val context = "${candidate.disambiguation} ${candidate.type}"
        return conflictingContext(context, null)
    }

    /**
     * The explicit type decides first. Otherwise substrings of the disambiguation and tags are
     * used; for example, type "" with disambiguation "rock band" gives BAND.
     */
    private fun kindOf(candidate: Candidate): Kind {
        val type = candidate.type.lowercase()
        val context = "${candidate.disambiguation} ${candidate.tags.joinToString(" ")}".lowercase()
        return when {
            type in listOf("group", "band", "orchestra", "choir") -> Kind.BAND
            type == "person" -> Kind.SOLO
            context.contains("band") || context.contains("group") -> Kind.BAND
            context.contains("singer") || context.contains("musician") || context.contains("rapper") -> Kind.SOLO
            else -> Kind.OTHER
        }
    }

    /**
     * Scores a category label for the artist. For the name "Foo", "Foo (band)" gives 3 for BAND
     * and 2 for OTHER, "Members of Foo" gives 1, and SOLO only scores exact role labels, at 3.
     * OTHER never reaches 3.
     */
    private fun qualifier(label: String, artist: Resolved): Int? {
        val name = artist.name
        val band = listOf("$name (band)", "$name (musical group)", "$name (group)").any {
            label.equals(it, ignoreCase = true)
        }
        val solo = listOf("$name (musician)", "$name (singer)", "$name (rapper)", "$name (artist)").any {
            label.equals(it, ignoreCase = true)
        }
        val members = label.startsWith("Members of $name", ignoreCase = true)
        return when (artist.kind) {
            Kind.BAND -> when {
                band -> 3
                members -> 1
                else -> null
            }
            Kind.SOLO -> when {
                solo -> 3
                else -> null
            }
            Kind.OTHER -> when {
                band || solo -> 2
                members -> 1
                else -> null
            }
        }
    }

    private val conflictWords = listOf(
        "disney", "pixar", "cartoon", "anime", "fictional", "fairy tale", "fairytale", "fairy",
        "impersonator", "karaoke", "tribute", "cover band", "sergeant", "sgt", "politician",
        "monarch", "royal family", "queen elizabeth", "prince of wales", "anatomical", "valentine",
        "emoji", "cardiology", "grimm", "aschenputtel", "film", "movie", "television series",
        "animated", "city hall", "avenue", "shrine", "tower", "flowers",
    )

    // Fan ephemera and artwork derived from a performer are not portraits of the performer.
    private val indirectSubject = listOf(
        "fan", "fans", "follower", "followers", "seguidor", "seguidores", "aficionado", "aficionados",
        "newspaper", "clipping", "press cutting", "recorte", "vinyl", "vinyls", "sleeve",
        "album cover", "single cover", "lp cover", "cd cover", "album cd", "7 inch", "seven inch",
        "memorabilia", "museum", "exhibition", "jacket", "costume", "statue", "figurine", "sculpture",
        "display case", "presse", "prensa", "handprint", "handprints", "discos", "disc",
    )

    private val bareVeto = listOf(
        "disney", "pixar", "cartoon", "anime", "fictional", "fairy", "film", "movie", "animated",
        "anatomical", "monarch", "royal family", "grimm",
    )

    /**
     * Uses the shorter veto list on one label; chooseCategory uses it to block an exact-name
     * category whenever any title looks fictional.
     */
    private fun fictionalSibling(label: String): Boolean {
        val text = " ${SongNormalizer.compact(label)} "
        return bareVeto.any { text.contains(" ${SongNormalizer.compact(it)} ") }
    }

    /**
     * Blank input never conflicts. Words are matched whole via space padding, and a conflict word
     * is ignored if the artist's disambiguation or genres contain it; for example, a genre of
     * "anime" lets "anime" pass.
     */
    private fun conflictingContext(blob: String, artist: Resolved?): Boolean {
        val text = SongNormalizer.compact(blob)
        if (text.isBlank()) return false
        val koha = " $text "
        val trusted = " ${SongNormalizer.compact(listOfNotNull(artist?.disambiguation, artist?.genres?.joinToString(" ")).joinToString(" "))} "
        return conflictWords.any { word ->
            val needle = " ${SongNormalizer.compact(word)} "
            koha.contains(needle) && !trusted.contains(needle)
        }
    }

    // Tags naming a nationality or a decade rather than a genre.
    private val tagNoise = setOf(
        "american", "united states", "british", "english", "70s", "80s", "90s", "00s", "60s",
    )

    /**
     * Keeps the first two tags that are not nationality or decade tags. For example, ["rock",
     * "80s", "1990s", "pop", "punk"] gives ["rock", "pop"], because the regex drops forms like
     * "1990s".
     */
    private fun genres(tags: List<String>): List<String> =
        tags.map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { it.lowercase() !in tagNoise && !Regex("\\d{2,4}s").matches(it.lowercase()) }
            .take(2)

    /**
     * Checks the sort name and then the aliases in order, returning the first one that has more
     * words and contains every requested word. For "Foo", the alias "Foo Bar" qualifies, but "Bar,
     * Foo" is rejected because of its comma.
     */
    private fun fullerName(artist: Resolved): String? {
        val requested = ArtworkLibrary.artistKey(artist.name).split(" ").filter { it.isNotBlank() }
        return listOf(artist.sortName).plus(artist.aliases).mapNotNull { value ->
            val words = ArtworkLibrary.artistKey(value).split(" ").filter { it.isNotBlank() }
            val complete = words.size > requested.size && words.containsAll(requested)
            val plain = value.all { it.isLetter() || it.isWhitespace() || it == '\'' || it == '-' }
            (value.takeIf { complete && plain })
        }.firstOrNull()
    }

    /**
     * Unknown or blank codes give an empty string, which words then drops from queries.
     */
    private fun demonym(country: String): String = when (country.uppercase()) {
        "AR" -> "Argentine"
        "AU" -> "Australian"
        "BR" -> "Brazilian"
        "CA" -> "Canadian"
        "DE" -> "German"
        "ES" -> "Spanish"
        "FR" -> "French"
        "GB", "UK" -> "British"
        "IE" -> "Irish"
        "IT" -> "Italian"
        "JP" -> "Japanese"
        "MX" -> "Mexican"
        "PR" -> "Puerto Rican"
        "SE" -> "Swedish"
        "US" -> "American"
        else -> ""
    }

    private fun words(vararg items: String): String =
        items.map(String::trim).filter(String::isNotBlank).joinToString(" ")

    /**
     * Collects the key field of each object in the array, skipping non-objects and blank values. A
     * null array gives an empty list.
     */
    private fun jsonStrings(array: JSONArray?, key: String): List<String> =
        if (array == null) emptyList()
        else (0 until array.length()).map { array.optJSONObject(it)?.optString(key).orEmpty() }.filter(String::isNotBlank)
}
