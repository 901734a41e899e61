/*
 * Decides how a TV entry is shown and reached, and turns entry state into user-facing text.
 * Content policy and stream checks feed native and channelPage, and route uses them to choose
 * direct playback, an official destination or unavailability. The category keys in the list drive
 * both the category filter and categoryLabel. The object keeps no state, so its methods can be
 * called in any order.
 */
package family.tv

import java.time.Instant

object TvRules {
    val categories = listOf("TODOS","FAVORITOS","ESPAÑOL","CLÁSICOS","PUERTO RICO","NOTICIAS","DEPORTES","PELÍCULAS","SERIES","MÚSICA","INFANTIL","DOCUMENTALES","INTERNACIONALES","STREAMING","EDUCACIÓN","LOCAL TV")

    /**
     * accessVerifiedAt must parse as an ISO-8601 instant; a parse failure yields false rather than
     * an exception.
     */
    fun channelPage(entry: TvEntry): Boolean = entry.entity == "CHANNEL" && entry.playback == TvPlayback.EXTERNAL_APP && Rules.safeStream(entry.channelUrl) && runCatching { Instant.parse(entry.accessVerifiedAt) }.isSuccess && entry.accessEvidence.isNotBlank() && ContentPolicy.allowed(entry.name,entry.categories,entry.id)
    /**
     * Tries channelUrl, then officialUrl, then providerUrl, and returns null when none passes
     * safeStream.
     */
    fun officialDestination(entry: TvEntry): String? = listOf(entry.channelUrl,entry.officialUrl,entry.providerUrl).firstOrNull { Rules.safeStream(it) }
    /**
     * In zapping mode only native entries qualify. For example, an entry that is not native, with
     * external true and zapping true, gives false.
     */
    fun guideEligible(entry: TvEntry, external: Boolean, zapping: Boolean = false): Boolean = native(entry) || (!zapping && external && channelPage(entry))
    fun native(entry: TvEntry): Boolean = ContentPolicy.allowed(entry.name,entry.categories,entry.id) && entry.playback == TvPlayback.DIRECT_PLAYBACK && entry.integrationAllowed && Rules.safeStream(entry.source)
    /**
     * The order of the checks matters: a policy rejection wins first. A native entry whose health
     * is not exactly VERIFIED_PLAYABLE has DIRECT_PLAYBACK, which is not in the OFFICIAL list, so
     * it ends as UNAVAILABLE.
     */
    fun route(entry: TvEntry, health: String): String = when {
        !ContentPolicy.allowed(entry.name,entry.categories,entry.id) -> "UNAVAILABLE"
        native(entry) && health == "VERIFIED_PLAYABLE" -> "DIRECT"
        entry.playback in listOf(TvPlayback.EXTERNAL_APP,TvPlayback.SUBSCRIPTION,TvPlayback.OFFICIAL_EMBED) && Rules.safeStream(entry.officialUrl) -> "OFFICIAL"
        else -> "UNAVAILABLE"
    }
    // Ids and direct sources are only recorded for entries that are kept.
    fun deduplicate(entries: List<TvEntry>): List<TvEntry> { val ids=LinkedHashSet<String>(); val src=LinkedHashSet<String>(); return entries.filter { e -> val direct = e.playback==TvPlayback.DIRECT_PLAYBACK; val keep = ContentPolicy.allowed(e.name,e.categories,e.id) && e.id.isNotBlank() && e.name.isNotBlank() && Rules.safeStream(e.source) && e.id !in ids && !(direct && e.source in src); if (keep) { ids.add(e.id); if (direct) src.add(e.source) }; keep } }
    /**
     * Tags are lowercased and split on commas, so ["News, Sports"] matches both NOTICIAS and
     * DEPORTES. Country comparisons are exact and case-sensitive, so "pr" fails PUERTO RICO and
     * counts as INTERNACIONALES. Unknown keys give false.
     */
    fun category(country: String, tags: List<String>, key: String, favorite: Boolean=false, external: Boolean=false, language: String=""): Boolean { val t=tags.flatMap{it.lowercase().split(',').map{x->x.trim()}}; return when(key){"TODOS"->true;"FAVORITOS"->favorite;"ESPAÑOL"->language.split(",").any{it.trim().equals("Spanish",true)||it.trim().equals("es",true)};"PUERTO RICO"->country in listOf("PR","Puerto Rico");"INTERNACIONALES"->country !in listOf("US","USA","United States","PR","Puerto Rico");"STREAMING"->external;"NOTICIAS"->t.contains("news");"DEPORTES"->t.contains("sports");"PELÍCULAS"->t.contains("movies");"SERIES"->t.contains("series");"MÚSICA"->t.contains("music");"INFANTIL"->t.contains("kids");"CLÁSICOS"->t.any{it in listOf("classic","classics","classic movies","classic tv")};"DOCUMENTALES"->t.contains("documentary");"EDUCACIÓN"->t.contains("education");"LOCAL TV"->t.contains("local");else->false} }
    /**
     * A key with no label is returned unchanged.
     */
    fun categoryLabel(key:String)=mapOf("TODOS" to "All","FAVORITOS" to "Favorites","ESPAÑOL" to "Spanish","CLÁSICOS" to "Classics","PUERTO RICO" to "Puerto Rico","NOTICIAS" to "News","DEPORTES" to "Sports","PELÍCULAS" to "Movies","SERIES" to "Series","MÚSICA" to "Music","INFANTIL" to "Kids","DOCUMENTALES" to "Documentaries","INTERNACIONALES" to "International","STREAMING" to "Streaming","EDUCACIÓN" to "Education","LOCAL TV" to "Local TV")[key]?:key
    fun schedule(current: Program?): String = current?.title ?: "NO SCHEDULE AVAILABLE"
    fun subscriptionLabel(entry: TvEntry): String = if (entry.playback == TvPlayback.SUBSCRIPTION) "Subscription / official app required" else "Official app or site"
    /**
     * HTTP status is checked before the code, so a 403 with a DRM code gets the restriction
     * message. Codes match by case-sensitive substring.
     */
    fun error(code: String, http: Int? = null): String = when { http==401 -> "Sign-in required. Use the official app."; http==403 -> "Provider or region restriction. Use the official access."; http in setOf(404,410) -> "Channel unavailable."; code.contains("NETWORK")||code.contains("CONNECTION") -> "Network failure. Check the connection and try again."; code.contains("DRM") -> "Protected content. Use the official app."; code.contains("PARSING") -> "Broadcast format is not supported."; else -> "Playback failed. The channel may be offline or restricted." }
}
