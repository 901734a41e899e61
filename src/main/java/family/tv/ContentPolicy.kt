/*
 * Decides whether a channel or programme may be shown by checking its id, name, tags or title
 * against fixed lists. Every comparison first passes through normalize, so case, surrounding
 * spaces and accents don't matter. Channels are checked in order: the id, then the exact name
 * against two broadcaster sets, then each tag term against exact categories and a whole-word
 * pattern. Programmes are rejected only on an exact title.
 */
package family.tv

import java.text.Normalizer

object ContentPolicy {
    private val combiningMarks = Regex("\\p{M}+")

    /**
     * NFD splits "ó" into "o" plus a combining mark, which is then removed, so " Católica" becomes
     * "catolica".
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase()
            .trim()

    /**
     * Word boundaries let "southern gospel hour" match while "nonreligious" does not.
     */
    private val restrictedTagWords = Regex("\\b(christian|gospel|religious|worship|ministries|ministry|catholic|quran|buddhist|hindu|sermons)\\b")

    /**
     * Terms must equal an entry exactly after normalization.
     */
    private val categories = setOf(
        "religious", "religion", "religioso", "religiosos", "religiosa", "religiosas",
        "christian", "christian contemporary", "contemporary christian", "christian rock",
        "christian music", "gospel", "southern gospel", "worship", "praise and worship",
        "sermons", "ministry", "catholic", "catolica", "catolico", "evangelical", "evangelica",
        "evangelico", "islamic", "quran", "buddhist", "hindu", "jewish religious", "religious music",
        "musica cristiana", "musica religiosa", "cristiana", "cristiano", "cristianos",
    )

    private val broadcasters = setOf(
        "byutv", "dove channel", "xite christian hits", "3abn", "3abn latino", "ewtn",
        "ewtn espanol", "tbn", "tbn enlace", "daystar", "enlace", "hope channel",
        "the word network", "sonlife broadcasting network", "radio maria", "radio maria espana",
        "radio maria puerto rico", "k-love", "air1",
    )

    private val additionalBroadcasters = setOf(
        "advent radio", "ancient faith english", "ancient faith music", "ancient faith talk",
        "bbn english", "bbn spanish", "boston praise radio & tv", "christiancountrygospel.net",
        "crossroad family radio", "his radio praise", "hymns radio",
        "iheart radio sacred christmas", "islamic music radio", "kwpz praise 106.5",
        "leawood baptist church in memphis, tennessee", "looking to jesus radio",
        "orthodox sentinel", "praise 93.3", "praise fm nevis", "praise radio 592",
        "praise.com", "radio vision cristiana internacional", "radio vision de cristo",
        "relevant radio", "sacred turntable", "spirit wind radio",
        "up (undignified praise)", "wdek columbia's praise",
    )

    fun allowed(name: String, tags: List<String>, id: String = ""): Boolean {
        if (id == "official-3abn") return false
        // Only whole names match here, so "EWTN Radio" passes this check.
        if (normalize(name) in broadcasters || normalize(name) in additionalBroadcasters) return false
        // A tag like "Gospel; News" yields "gospel" and "news", and one restricted term rejects
        // the channel; an empty tag list leaves it allowed.
        val terms = tags.flatMap { it.split(',', ';', '|') }.map(::normalize)
        return terms.none { it in categories || restrictedTagWords.containsMatchIn(it) }
    }

    /**
     * The channel's group serves as its only tag.
     */
    fun allowed(channel: Channel): Boolean = allowed(channel.name, listOf(channel.group), channel.id)

    /**
     * Only exact titles match, so "Sunday Worship Live" is allowed.
     */
    fun programAllowed(title: String): Boolean =
        normalize(title) !in setOf(
            // English
            "worship service", "sunday worship",
            // German – mass / church service
            "gottesdienst", "katholischer gottesdienst", "evangelischer gottesdienst",
            // English and Spanish – mass / evangelical service
            "holy mass", "santa misa", "la santa misa", "culto evangelico",
        )
}
