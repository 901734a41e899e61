/*
 * Searches home rows by turning the query into a normalized needle plus tokens, then scoring each
 * channel, station and app label with rank. Duplicate ids within each input list are dropped
 * before scoring, keeping the first. Hits are collected in channel, station, app order. Only the
 * hits tied at the highest score survive, and the list is capped at eight while total still counts
 * every tied hit.
 */
package family.tv

import java.util.Locale

/** Rank home rows deterministically. */
object HomeSearch {
    /** Maximum hits returned for one query. */
    private const val limit = 8

    fun find(
        query: String,
        channels: List<Channel>,
        stations: List<RadioStation>,
        apps: List<HomeApp>,
    ): HomeSearchResult {
        val needle = normalize(query)
        // A token is kept when it has at least two characters or contains a digit, so "7" stays
        // and "a" is dropped.
        val tokens = needle.split(*charArrayOf()).filter { it.length >= 2 || it.any(Char::isDigit) }
        // Blank queries and lone non-digit characters match nothing.
        if (needle.isBlank() || tokens.isEmpty()) return HomeSearchResult(emptyList(), 0)

        val matches = buildList {
            channels.distinctBy { it.id }.forEach { channel ->
                val score = rank(channel.name, needle, tokens)
                if (score > 0) {
                    add(HomeSearchHit(HomeSearchKind.CHANNEL, channel.id, channel.name, "Channel") to score)
                }
            }
            stations.distinctBy { it.id }.forEach { station ->
                val score = rank(station.name, needle, tokens)
                if (score > 0) {
                    add(HomeSearchHit(HomeSearchKind.STATION, station.id, station.name, "Station") to score)
                }
            }
            apps.distinctBy { it.id }.forEach { app ->
                // Apps also match on the first part of their detail.
                val score = listOf(app.name, app.detail.substringBefore(" / "))
                    .maxOf { rank(it, needle, tokens) }
                if (score > 0) {
                    add(HomeSearchHit(HomeSearchKind.APP, app.id, app.name, "App") to score)
                }
            }
        }
        if (matches.isEmpty()) return HomeSearchResult(emptyList(), 0)

        // For example, scores 3, 2 and 3 give best 3, so two hits are kept and total is 2.
        val best = matches.maxOf { it.second }
        // Only the best-ranked hits are kept, in input order.
        val kept = matches.filter { it.second == best }.map { it.first }
        // When more than eight hits tie, total is larger than hits.size.
        return HomeSearchResult(kept.take(limit), kept.size)
    }

    fun normalize(raw: String): String {
        val folded = raw.trim().lowercase(Locale.US)
        return folded.replace(Regex(""), "")
            .replace(Regex(""), " ")
            .replace('\u0000', '.')
            .replace(Regex(""), " ")
            .trim()
    }

    /**
     * Scores a label in tiers: 3 when the normalized label equals the needle, 2 when the needle
     * appears as a whole-word phrase, 1 when every token equals some word, and 0 otherwise.
     */
    private fun rank(label: String, needle: String, tokens: List<String>): Int {
        val words = normalize(label)
        if (words.isBlank()) return 0
        if (words == needle) return 3
        if (phrase(words, needle)) return 2
        val spoken = words.split(*charArrayOf())
        return if (tokens.all { token -> spoken.any { it == token } }) 1 else 0
    }

    /**
     * Searches for an occurrence of the needle bounded by spaces or the string ends. After an
     * occurrence with no boundary, it retries one index later. For "newsday news" with needle
     * "news", index 0 fails on 'd', and the retry finds index 8, which is bounded.
     */
    private fun phrase(name: String, needle: String): Boolean {
        var start = 0
        // The loop stops once fewer characters remain than the needle needs.
        while (start <= name.length - needle.length) {
            val at = name.indexOf(needle, start)
            if (at < 0) return false
            val boundedLeft = at == 0 || name[at - 1] == ' '
            val boundedRight = at + needle.length == name.length ||
                name[at + needle.length] == ' '
            if (boundedLeft && boundedRight) return true
            start = at + 1
        }
        return false
    }
}
