/*
 * Parses playlist text into channels. An #EXTINF line sets a pending title and attributes, which
 * the next non-comment line consumes when Rules.safeStream accepts it. The channels are then
 * filtered by ContentPolicy.allowed and passed to Rules.deduplicate.
 */
package family.tv

object M3u {
    fun parse(text: String): List<Channel> {
        // The limit is on characters, not bytes.
        require(text.length <= 4_000_000) { "Playlist too large (4 MB maximum)" }
        require("#EXT-X-TARGETDURATION" !in text && "" !in text) { "This is a playback manifest, not a channel playlist" }
        var title: String? = null; var attrs: Map<String, String> = emptyMap()
        var imported = 0
        // The lazy sequence mutates title, attrs and imported across lines, so each entry depends
        // on the lines before it.
        return text.lineSequence().mapNotNull { raw ->
            val line = raw.trim().removePrefix("")
            when {
                line.startsWith("#EXTINF:") -> {
                    // Takes the text after the first comma preceded by an even number of quotes.
                    // In `#EXTINF:-1 x="a,b",News` the quoted comma is skipped and the title
                    // becomes "News".
                    title = line.indices
                        .firstOrNull { line[it] == ',' && line.take(it).count { c -> c == '"' } % 2 == 0 }
                        ?.let { line.substring(it + 1).trim() }
                        ?.takeIf { it.isNotEmpty() }
                    attrs = Regex("").findAll(line).associate { it.groupValues[1] to it.groupValues[2] }
                    null
                }
                line.isNotEmpty() && !line.startsWith("#") -> {
                    // Rejected lines clear the pending metadata so it cannot attach to a later
                    // entry.
                    if (!Rules.safeStream(line)) { title = null; attrs = emptyMap(); null }
                    else {
                        val id = Rules.id(line)
                        Channel(
                            id, title ?: "Imported channel ${imported + 1}", line,
                            Rules.language(attrs["tvg-language"] ?: "other"),
                            Rules.country(attrs["tvg-country"] ?: "Other"),
                            attrs["group-title"] ?: "General", attrs["radio"].equals("true", ignoreCase = true),
                            epgId = attrs[""]?.takeIf { it.isNotBlank() } ?: id,
                            logoUrl = attrs[""]?.takeIf { Rules.safeStream(it) } ?: "",
                        ).also { imported++; title = null; attrs = emptyMap() }
                    }
                }
                else -> null
            }
        }.let { Rules.deduplicate(it.filter(ContentPolicy::allowed).toList()) }
    }
}
