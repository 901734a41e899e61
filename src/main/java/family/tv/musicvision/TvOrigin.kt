/*
 * Labels hits by origin and ranks them: vevo 0, official 1, official live 2, cover or karaoke
 * titles from other origins 4, everything else 3.
 */
package family.tv.musicvision

import kotlin.comparisons.compareBy

object TvOrigin {
    fun badge(origin: String): String = when (origin) {
        "vevo" -> "VEVO"
        "official" -> "Official"
        else -> "Procedencia no verificada"
    }

    fun tier(origin: String, variant: String, title: String): Int {
        if (origin == "vevo") return 0
        if (origin == "official" && variant != "live") return 1
        if (origin == "official") return 2
        if (Regex("\\bcovers?\\b|\\bkaraoke\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)) return 4
        return 3
    }

    /**
     * The original index breaks ties, so hits A(3), B(0), C(3) come out as B, A, C.
     */
    fun order(hits: List<TvHit>, vevoFirst: Boolean): List<TvHit> =
        if (!vevoFirst) hits else hits.mapIndexed { index, hit ->
            Triple(tier(hit.origin, hit.variant, hit.title), index, hit)
        }.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
}
