/*
 * Turns raw stream metadata, a title plus an optional artist, into a cleaned artist/title pair and
 * decides whether it is a real song or station filler. parse tries four sources in order: a usable
 * artist field, the first separator that splits the title, a "title by artist" pattern, and
 * finally the artist "Unknown". intake combines parse with blocked to give an accept or reject
 * result with a reason. compact is the shared normalization behind fingerprints, placeholder
 * checks and every filter comparison, so changing it changes matching everywhere.
 */
package family.tv.musicvision

internal object SongNormalizer {
    data class Parsed(val artist: String, val title: String, val raw: String)

    data class Intake(
        val accept: Boolean,
        val parsed: Parsed?,
        val reason: String
    ) {
        /**
         * This is declared in the body rather than the constructor, so it is false for every
         * Intake and is left out of equals, hashCode and copy.
         */
        val affectsPlayback: Boolean = false
    }

    /**
     * The separators are tried in list order, and the first one that yields a valid artist and
     * title wins.
     */
    private val separators = listOf(" - ", " – ", " — ", " | ", " ~ ")
    /**
     * The lazy first group ends the title at the earliest " by " that still lets the rest match.
     * For example, "Stand by Me by Ben E. King" gives the title "Stand" and the artist "Me by Ben
     * E. King".
     */
    private val byPattern = Regex("""(?i)^(.+?)\s+by\s+(.+)$""")
    private val noise = Regex("""(?i)\b(official\s+video|lyrics?|hd|hq|radio\s+edit|explicit)\b""")
    private val blockedPhrases = listOf(
        "advertisement", "commercial break", "ad break", "station identification",
        "station id", "brought to you by", "youre listening", "you re listening", "you are listening",
        "estas escuchando", "identificacion de la emisora", "identificacion de emisora",
        "corte comercial", "espacio publicitario", "mensaje publicitario",
        "sponsored by", "public service announcement", "publicidad"
    )
    /**
     * This is matched against compacted text, which is lowercase with punctuation turned into
     * spaces, such as "wxyz fm" or "kabc 1190".
     */
    private val callSign = Regex("""^[kw][a-z]{3}(?:\s+(?:fm|am|\d{2,4}))+$""")
    /**
     * For example, "101.5 FM" compacts to "101 5 fm", which matches.
     */
    private val frequencyOnly = Regex("""^\d{2,3}\s+\d(?:\s+(?:fm|am))?$""")
    private val brandedFrequency = Regex("""^\d{2,3}\s+\d(?:\s+(?:fm|am))?\s+[kw][a-z]{3}$""")
    private val technicalKeys = Regex("""(?i)\b(song_spot|mediabaseid|itunestrackid|amgtrackid|amgartistid|cartcutid|spotinstanceid)\s*=""")
    private val promoCart = Regex("""\bpromo\s*\d+\b""")
    private val stationDomain = Regex("""(?i)\.(?:fm|am|com|net|radio)\b""")
    private val operational = listOf("this station will continue", "after this break")
    private val placeholders = setOf(
        "family radio", "family tv", "unknown", "advertisement", "commercial", "commercial break", "ad", "ads", "ad break",
        "station id", "station identification", "publicidad", "comercial", "anuncio",
        "jingle", "promo"
    )

    /**
     * For example, ("Beyoncé", "Halo (Official Video)") gives "beyonce|halo".
     */
    fun fingerprint(artist: String, title: String): String = "${compact(artist)}|${compact(title)}"

    /**
     * Lowercasing comes first because foldAccents maps only the lowercase accented letters. Noise
     * words are removed before punctuation is stripped. Accented letters outside the folded set
     * become spaces.
     */
    fun compact(value: String): String = value.lowercase()
        .foldAccents()
        .replace(noise, " ")
        .replace(Regex("[^a-z0-9\\s]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Case is kept; whitespace runs collapse to single spaces and the result is cut to 200
     * characters.
     */
    fun display(value: String): String = value.replace(Regex("\\s+"), " ").trim().take(200)

    fun parse(rawTitle: String?, rawArtist: String?): Parsed? {
        val rawSong = display(rawTitle.orEmpty())
        val providedArtist = display(rawArtist.orEmpty())
        if (rawSong.isBlank() || isStationPlaceholder(rawSong)) return null
        // The artist field is used only if it is non-blank, not a placeholder, and not the same as
        // the title ignoring case. raw is then rebuilt as "artist - title".
        if (providedArtist.isNotBlank() && !isStationPlaceholder(providedArtist) && !providedArtist.equals(rawSong, ignoreCase = true)) {
            val title = scrubTitle(rawSong)
            if (title.isBlank() || isStationPlaceholder(title)) return null
            return Parsed(providedArtist, title, "$providedArtist - $rawSong")
        }

        separators.forEach { separator ->
            val index = rawSong.indexOf(separator)
            // index > 0 requires text before the separator, and the second bound requires text
            // after it.
            if (index > 0 && index < rawSong.length - separator.length) {
                val artist = display(rawSong.substring(0, index))
                val title = scrubTitle(display(rawSong.substring(index + separator.length)))
                if (artist.isNotBlank() && title.isNotBlank() && !isStationPlaceholder(title) && !isStationPlaceholder(artist)) {
                    return Parsed(artist, title, rawSong)
                }
            }
        }

        val byMatch = byPattern.matchEntire(rawSong)
        if (byMatch != null) {
            val title = scrubTitle(display(byMatch.groupValues[1]))
            val artist = display(byMatch.groupValues[2])
            if (title.isNotBlank() && artist.isNotBlank() && !isStationPlaceholder(title) && !isStationPlaceholder(artist)) {
                return Parsed(artist, title, rawSong)
            }
        }

        val title = scrubTitle(rawSong)
        return if (title.isBlank() || isStationPlaceholder(title)) null else Parsed("Unknown", title, rawSong)
    }

    fun intake(rawTitle: String?, rawArtist: String?, stationName: String): Intake {
        val parsed = parse(rawTitle, rawArtist) ?: return Intake(false, null, "unparsed")
        if (blocked(parsed.artist, parsed.title, stationName)) {
            return Intake(false, parsed, "filtered")
        }
        return Intake(true, parsed, "metadata")
    }

    fun blocked(artist: String, title: String, stationName: String): Boolean {
        if (isStationPlaceholder(title)) return true
        val cleanTitle = compact(title)
        val cleanStation = compact(stationName)
        // This check is skipped when the station name compacts to blank. It rejects a title, or an
        // "artist title" pair, that is only the station name.
        if (cleanStation.isNotBlank() && (cleanTitle == cleanStation || compact("$artist $title") == cleanStation)) return true
        val text = compact("$artist $title")
        // Padding both sides with spaces makes each phrase match whole words only. For example,
        // "bad breaks" does not match "ad break".
        if (blockedPhrases.any { " $text ".contains(" $it ") }) return true
        if (operational.any { text.contains(it) }) return true
        if (promoCart.containsMatchIn(text)) return true
        if (stationEcho(artist, title)) return true
        if (text.contains("http") || Regex("\\bwww\\b").containsMatchIn(text) || looksTechnical(title) || looksTechnical(artist)) return true
        // These patterns test the whole compacted title, not a substring.
        return brandedFrequency.matches(cleanTitle) || callSign.matches(cleanTitle) || frequencyOnly.matches(cleanTitle)
    }

    fun looksTechnical(value: String): Boolean = technicalKeys.containsMatchIn(value)

    /**
     * blocked is called with an empty station name, so the station-name check is skipped. The
     * operational and promo checks are then also run on the raw string.
     */
    fun historicalFalsePositive(artist: String, title: String, raw: String = ""): Boolean {
        if (blocked(artist, title, "")) return true
        val text = compact(raw)
        return operational.any(text::contains) || promoCart.containsMatchIn(text)
    }

    private fun scrubTitle(value: String): String = display(value.replace(noise, " "))

    fun stationEcho(artist: String, title: String): Boolean {
        val cleanArtist = compact(artist)
        // An echo means the artist and title compact to the same text and one of them carries a
        // station domain. For example, "Hits.fm" / "hits.fm".
        return cleanArtist.isNotBlank() && cleanArtist == compact(title) &&
            (stationDomain.containsMatchIn(display(artist)) || stationDomain.containsMatchIn(display(title)))
    }

    fun isStationPlaceholder(value: String): Boolean {
        val clean = compact(value)
        // A value made only of punctuation or noise words compacts to empty and counts as a
        // placeholder.
        return clean.isEmpty() || clean in placeholders
    }

    private fun String.foldAccents(): String = replace("á", "a").replace("é", "e")
        .replace("í", "i").replace("ó", "o").replace("ú", "u").replace("ü", "u").replace("ñ", "n")
}
