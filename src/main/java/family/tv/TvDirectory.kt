/*
 * Builds the TV catalog from a bundled JSON array asset. load reads the array and walks it, parse
 * turns each object into a TvEntry, and TvRules.deduplicate receives the collected list last.
 */
package family.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TvDirectory {
    /**
     * A missing asset, unreadable text or a top-level value that is not a JSON array returns an
     * empty catalog instead of throwing.
     */
    fun load(context: Context): List<TvEntry> = try {
        val text = context.assets.open("tv-directory.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val arr = JSONArray(text)
        val entries = mutableListOf<TvEntry>()
        // Entries that fail to parse are skipped rather than failing the whole directory.
        for (i in 0 until arr.length()) {
            runCatching { parse(arr.getJSONObject(i)) }.getOrNull()?.let(entries::add)
        }
        TvRules.deduplicate(entries)
    } catch (_: Throwable) { emptyList() }

    private fun parse(x: JSONObject): TvEntry {
        // getJSONArray and getString throw when a key is absent, so an object lacking categories,
        // id or another required field is dropped by load's runCatching.
        val cats = x.getJSONArray("categories"); val categories = List(cats.length()) { cats.getString(it) }
        val id = x.getString("id")
        // Fields read with opt methods fall back when absent: availability to UNVERIFIED, entity
        // to CHANNEL, integrationAllowed to false and the other strings to empty.
        return TvEntry(
            id = id,
            name = x.getString("name"),
            source = x.getString("source"),
            officialUrl = x.getString("officialUrl"),
            country = x.getString("country"),
            language = x.getString("language"),
            categories = categories,
            provider = x.getString("provider"),
            playback = TvPlayback.valueOf(x.getString("playbackType")),
            integrationAllowed = x.optBoolean("integrationAllowed"),
            availability = x.optString("availability", "UNVERIFIED"),
            logo = ChannelLogos.resolve(id, x.optString("logo")),
            epgId = x.optString("epgId"),
            epgSource = x.optString("epgSource"),
            lastVerification = x.optString("lastVerification"),
            requirements = x.optString("requirements"),
            regions = x.optString("regions"),
            permissionSource = x.optString("permissionSource"),
            entity = x.optString("entity", "CHANNEL"),
            channelUrl = x.optString("channelUrl"),
            providerUrl = x.optString("providerUrl"),
            accessVerifiedAt = x.optString("accessVerifiedAt"),
            accessEvidence = x.optString("accessEvidence"),
        )
    }
}
