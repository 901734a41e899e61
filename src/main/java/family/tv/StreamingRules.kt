/*
 * Filters and sorts catalog entries for display, and edits the id order list they are sorted by.
 * ordered drops hidden ids, entries that TvRules.route does not mark OFFICIAL and, when
 * onlyFavorites is set, non-favorites. move rewrites the list that ordered reads as its second
 * sort key.
 */
package family.tv

object StreamingRules {
    /**
     * An id in this set is dropped even when it routes as official or is a favorite, since ordered
     * checks the set first.
     */
    val hiddenPresentationIds = setOf("official-canal-ciudad", "official-congreso-mx", "channel-page-tubi-estrella", "8027f48a7e0312a7d2f9c37c", "6335f13eb4ab4abfc342265c", "0f05f7cd25311db2fd38b0c8", "d7e2c282572044cf81acfbaf", "official-nhk", "0fb8a352ca2a16c58ab3204d", "official-tvpublica", "official-wipr")

    /**
     * Maps entry ids to lists of package names; entries given one list leave the second argument
     * to ProviderDestination.
     */
    val destinations = mapOf(
        "official-samsung" to ProviderDestination(listOf("com.samsung.android.tvplus"), emptyList()),
        "official-pluto" to ProviderDestination(listOf("tv.pluto.android")),
        "official-tubi" to ProviderDestination(listOf("com.tubitv")),
        "official-peacock" to ProviderDestination(listOf("com.peacocktv.peacockandroid")),
        "official-disney" to ProviderDestination(listOf("com.disney.disneyplus")),
        "official-hulu" to ProviderDestination(listOf("com.hulu.plus"), listOf("com.hulu.livingroomplus")),
        "official-hululive" to ProviderDestination(listOf("com.hulu.plus"), listOf("com.hulu.livingroomplus")),
        "official-disneychannel" to ProviderDestination(listOf("com.hulu.plus"), listOf("com.hulu.livingroomplus")),
        "official-espn" to ProviderDestination(listOf("com.espn.score_center")),
        "official-netflix" to ProviderDestination(listOf("com.netflix.mediaclient"), listOf("com.netflix.ninja")),
        "official-prime" to ProviderDestination(listOf("com.amazon.avod.thirdpartyclient"), listOf("com.amazon.amazonvideo.livingroom")),
        "official-paramount" to ProviderDestination(listOf("com.cbs.app"), listOf("com.cbs.ott")),
        "official-hbomax" to ProviderDestination(listOf("com.wbd.stream")),
        "official-appletv" to ProviderDestination(listOf("com.apple.atve.androidtv.appletv"), listOf("com.apple.atve.sony.appletv")),
        "official-nasa" to ProviderDestination(listOf("gov.nasa"), emptyList()),
        "official-wapa" to ProviderDestination(listOf("com.andresbonilla.wapatv.WapaTV"), emptyList()),
        "official-canalonce" to ProviderDestination(listOf("com.canalonce.oncevodphone"), emptyList()),
    )

    /**
     * Sorts favorites first, then by index in order, with ids absent from order placed after all
     * listed ones, then by name; e.g. order [b, a], favorites {c} and entries a, b, c, d give c,
     * b, a, d.
     */
    fun ordered(entries: List<TvEntry>, order: List<String>, favorites: Set<String>, onlyFavorites: Boolean): List<TvEntry> =
        entries
            .filter { it.id !in hiddenPresentationIds && TvRules.route(it, "UNVERIFIED") == "OFFICIAL" && (!onlyFavorites || it.id in favorites) }
            .sortedWith(compareBy<TvEntry> { if (it.id in favorites) 0 else 1 }
                .thenBy { order.indexOf(it.id).let { idx -> if (idx < 0) Int.MAX_VALUE else idx } }
                .thenBy { it.name })

    fun move(order: List<String>, id: String, delta: Int): List<String> {
        // Duplicates collapse to their first position; an id not in order returns the deduplicated
        // list unchanged.
        val values = order.distinct().toMutableList(); val from = values.indexOf(id); if (from < 0) return values
        // The clamped target is still a valid insert index after the removal, so moving c in [a,
        // b, c] by -5 gives index 0 and [c, a, b].
        val to = (from + delta).coerceIn(0, values.lastIndex); values.removeAt(from); values.add(to, id); return values
    }
}
