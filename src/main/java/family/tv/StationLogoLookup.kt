/*
 * Matches stations against directory rows and collects candidate logo addresses for them. Name and
 * stream normalization give loose equality keys, and matching uses them to pick exactly one row by
 * id, then stream, then name. Homepage HTML is scanned for link icons, ranked by declared size,
 * and those addresses, after the catalog and favicon ones, go to pick, which skips any already
 * tried.
 */
package family.tv

import java.net.URI
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray

internal object StationLogoLookup {
    /**
     * Compared after normalizeName, so entries must already be in normalized form.
     */
    private val generic = setOf(
        "classic rock", "rock", "radio", "the zone", "classic", "rock radio",
        "radio classic rock", "classic rock radio"
    )

    fun isGeneric(name: String): Boolean = normalizeName(name) in generic

    /**
     * NFD splits accented letters so the mark removal drops their accents, e.g. "Café-Rock  FM"
     * becomes "cafe rock fm".
     */
    fun normalizeName(value: String): String = Normalizer
        .normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace("'", "")
        .replace("\"", "")
        .replace("-", " ")
        .replace("\\s+".toRegex(), " ")
        .trim()

    /**
     * Returns the first number such as "101.5" in "Rock 101.5 FM", or an empty string when there
     * is none.
     */
    fun frequencyOf(name: String): String =
        Regex("(\\d{2,3}\\.\\d)").find(name)?.groupValues?.get(1).orEmpty()

    /**
     * A query string and trailing semicolons or slashes are dropped, so stream addresses differing
     * only in those compare equal.
     */
    fun normalizeStream(value: String): String =
        value.trim().substringBefore('?').trimEnd(';', '/').lowercase(Locale.ROOT)

    fun matching(
        wantedId: String,
        wantedName: String,
        wantedCountry: String,
        wantedStream: String,
        rows: List<DirectoryStation>,
    ): DirectoryStation? {
        // Each tier accepts only a unique row, because singleOrNull yields null on duplicates and
        // control then falls through to the next tier.
        if (wantedId.isNotBlank()) {
            rows.filter { it.id.equals(wantedId, true) }.singleOrNull()?.let { return it }
        }
        val stream = normalizeStream(wantedStream)
        if (stream.isNotBlank()) {
            rows.filter { normalizeStream(it.streamUrl) == stream }.singleOrNull()?.let { return it }
        }
        val name = normalizeName(wantedName)
        // Generic names like "Classic Rock" would match unrelated stations, so no name match is
        // tried.
        if (name.isBlank() || isGeneric(wantedName)) return null
        val frequency = frequencyOf(wantedName)
        return rows.filter {
            normalizeName(it.name) == name &&
                (wantedCountry.isBlank() || it.country.equals(wantedCountry, true)) &&
                frequenciesCompatible(frequency, frequencyOf(it.name))
        }.singleOrNull()
    }

    /**
     * A missing frequency on either side counts as compatible, so "Rock" matches "Rock 99.1".
     */
    fun frequenciesCompatible(left: String, right: String): Boolean =
        left.isBlank() || right.isBlank() || left == right

    /**
     * Candidates are tried in order: catalog, favicon, then homepage icons, with an empty string
     * when all are blank or tried.
     */
    fun pick(
        catalog: String,
        favicon: String,
        icons: List<String>,
        tried: Set<String>,
    ): String = (listOf(catalog, favicon) + icons)
        .map(StationPresentation::reliableLogo)
        .firstOrNull { it.isNotBlank() && it !in tried }
        .orEmpty()

    fun homepageIcons(homepage: String, html: String): List<String> {
        val tags = Regex("(?i)<link\\b[^>]*>").findAll(html)
        return tags.mapNotNull { tag ->
            val attrs = attributes(tag.value)
            val rel = attrs["rel"].orEmpty().lowercase(Locale.ROOT)
            // A substring test, so "apple-touch-icon" and "shortcut icon" both qualify.
            if ("icon" !in rel) return@mapNotNull null
            val url = absoluteIcon(homepage, attrs["href"].orEmpty())
            if (url.isBlank()) return@mapNotNull null
            // Without a "sizes" attribute, assume typical touch-icon or favicon dimensions.
            val size = Regex("(\\d{2,4})x(\\d{2,4})")
                .find(attrs["sizes"].orEmpty())
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?: if ("apple" in rel) 180 else 32
            size to url
        }.sortedByDescending { it.first }.map { it.second }.distinct().toList()
    }

    fun absoluteIcon(homepage: String, href: String): String {
        val trimmed = href.trim()
        if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) {
            return StationPresentation.reliableLogo(trimmed)
        }
        // Protocol-relative addresses are forced to https.
        if (trimmed.startsWith("//")) return StationPresentation.reliableLogo("https:$trimmed")
        // Page-relative paths without a leading slash are rejected.
        if (!trimmed.startsWith("/")) return ""
        val host = runCatching { URI(homepage).host }.getOrNull().orEmpty()
        if (host.isBlank()) return ""
        // Only the homepage host is kept, so its scheme and port are replaced by https.
        return StationPresentation.reliableLogo("https://$host$trimmed")
    }

    fun parseDirectory(text: String): List<DirectoryStation> {
        // Malformed JSON yields an empty list rather than an exception.
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val row = array.optJSONObject(index) ?: return@mapNotNull null
            // Rows lacking both id fields are skipped.
            val id = row.optString("stationuuid").ifBlank { row.optString("id") }
            if (id.isBlank()) return@mapNotNull null
            DirectoryStation(
                id = id,
                name = row.optString("name"),
                country = row.optString("countrycode").ifBlank { row.optString("country") },
                streamUrl = row.optString("url_resolved").ifBlank { row.optString("url") },
                favicon = row.optString("favicon"),
                homepage = row.optString("homepage"),
            )
        }
    }

    /**
     * Only quoted values are read; a repeated attribute name keeps its last value.
     */
    private fun attributes(tag: String): Map<String, String> =
        Regex("(?i)\\b([a-zA-Z]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
            .findAll(tag)
            .associate { match ->
                match.groupValues[1].lowercase(Locale.ROOT) to
                    match.groupValues[2].ifBlank { match.groupValues[3] }
            }
}
