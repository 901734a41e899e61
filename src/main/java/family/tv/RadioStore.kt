/*
 * Persists radio state in SharedPreferences as JSON: the filter, the last station, favorites and a
 * one-day station cache. Reads other than preservedExcludedFavorites drop rows that
 * ContentPolicy.allowed rejects. Writing favorites keeps the stored rejected entries alongside the
 * new rows. Bad JSON yields an empty list or null rather than an exception.
 */
package family.tv

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class RadioStore(private val prefs: SharedPreferences) {
    companion object {
        fun encode(s: RadioStation) = JSONObject().put("id", s.id).put("name", s.name).put("url", s.url)
            .put("country", s.country).put("state", s.state).put("tags", s.tags).put("logo", s.logo)
            .put("codec", s.codec).put("checkedAt", s.checkedAt)
            .put("verificationState", s.verificationState).put("source", s.source)
            .put("access", s.access)
        /**
         * id, name and url are required, and getString throws if any is absent. Other fields
         * default to empty or to the constructor's own defaults.
         */
        fun decode(o: JSONObject) = RadioStation(o.getString("id"), o.getString("name"), o.getString("url"),
            o.optString("country"), o.optString("state"), o.optString("tags"), o.optString("logo"),
            o.optString("codec"), o.optString("checkedAt"), o.optString("verificationState", "STREAM_CANDIDATE"),
            o.optString("source", "Radio Browser community directory"), o.optString("access", "internal"))
        private fun array(rows: List<RadioStation>) = JSONArray().apply { rows.forEach { put(encode(it)) } }
        /**
         * A malformed array gives an empty list, while a single undecodable element is skipped and
         * the rest are kept.
         */
        private fun read(raw: String): List<RadioStation> = runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { runCatching { decode(a.getJSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList()).filter { ContentPolicy.allowed(it.name, listOf(it.tags), it.id) }
    }

    fun filter(): RadioFilter {
        val genre = prefs.getString("radio.genre", "All") ?: "All"
        val name = prefs.getString("radio.name", "") ?: ""
        var explicit = prefs.getString("radio.geo.explicit", null) == "yes"
        val country = prefs.getString("radio.country", null)
        val state = prefs.getString("radio.state", null)
        // Without an explicit choice, having no stored country, or US with no state or Tennessee,
        // returns an empty location with countryChosen false.
        if (!explicit && (country == null || (country == "US" && (state == null || state == "Tennessee")))) {
            return RadioFilter("", "", genre, name, false)
        }
        // Any other stored location is marked explicit, so later calls skip the default check
        // above.
        if (!explicit) prefs.edit().putString("radio.geo.explicit", "yes").apply()
        return RadioFilter(country ?: "", state ?: "", genre, name, true)
    }

    fun saveFilter(f: RadioFilter) {
        val e = prefs.edit().putString("radio.genre", f.genre).putString("radio.name", f.name)
        // Clearing the country removes stored location only when it was explicit; otherwise the
        // keys are left untouched.
        if (f.countryChosen) e.putString("radio.country", f.country).putString("radio.state", f.state)
            .putString("radio.geo.explicit", "yes")
        else if (prefs.getString("radio.geo.explicit", null) == "yes") e.remove("radio.country").remove("radio.state")
            .remove("radio.geo.explicit")
        e.apply()
    }
    /**
     * A missing or unparsable entry gives null, as does a station the policy now rejects.
     */
    fun last(): RadioStation? = runCatching { decode(JSONObject(prefs.getString("radio.last", "")!!)) }.getOrNull()
        ?.takeIf { ContentPolicy.allowed(it.name, listOf(it.tags), it.id) }
    fun saveLast(s: RadioStation) { prefs.edit().putString("radio.last", encode(s).toString()).apply() }

    /** Stored favorites that the content policy currently rejects. */
    fun preservedExcludedFavorites(): List<RadioStation> = runCatching {
        // Unlike read, one undecodable element fails the whole list and returns empty.
        val a = JSONArray(prefs.getString("radio.favorites", "[]"))
        (0 until a.length()).map { decode(a.getJSONObject(it)) }
            .filter { !ContentPolicy.allowed(it.name, listOf(it.tags), it.id) }
    }.getOrDefault(emptyList())

    fun favorites(): List<RadioStation> =
        read(prefs.getString("radio.favorites", "[]") ?: "[]")

    /** Stores the excluded favorites followed by [rows], keeping the first entry per id. */
    fun favorites(rows: List<RadioStation>) {
        val combined = preservedExcludedFavorites() + rows
        val seen = HashSet<String>()
        // seen.add returns false for a repeated id, so a preserved excluded entry beats any later
        // row with that id.
        prefs.edit().putString("radio.favorites", array(combined.filter { seen.add(it.id) }).toString()).apply()
    }
    fun cached(f: RadioFilter): List<RadioStation>? {
        // The cache misses when the stored key differs from the filter's parameters or the rows
        // are over 86,400,000 ms (24 hours) old. A missing timestamp reads as 0 and so counts as
        // stale.
        if (prefs.getString("radio.cache.key", "") != RadioRules.parameters(f) ||
            System.currentTimeMillis() - prefs.getLong("radio.cache.at", 0) > 24 * 60 * 60 * 1000L) return null
        return read(prefs.getString("radio.cache.rows", "[]") ?: "[]")
    }
    fun cache(f: RadioFilter, rows: List<RadioStation>) {
        prefs.edit().putString("radio.cache.key", RadioRules.parameters(f))
            .putLong("radio.cache.at", System.currentTimeMillis())
            .putString("radio.cache.rows", array(rows).toString()).apply()
    }
}
