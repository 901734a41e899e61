/*
 * Builds the channel list and per-channel health records from bundled assets. load prefers entries
 * from TvDirectory and falls back to parsing live-catalog.json. seed merges bundled evidence into
 * health JSON kept in the store's preferences under "health:<id>", using tv-directory.json when it
 * parses and live-catalog.json otherwise. health reads one such record back, and seed relies on it
 * to compare old and new values.
 */
package family.tv

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object Catalog {
    fun load(context: Context): List<Channel> {
        val compiled = TvDirectory.load(context)
        // Once TvDirectory yields any entry, the JSON asset is not read at all.
        if (compiled.isNotEmpty()) {
            return compiled.filter(TvRules::native).map(TvEntry::channel)
        }
        // A single bad entry or a missing required field fails the whole parse, so load returns an
        // empty list rather than a partial one.
        return runCatching {
        val array = JSONArray(context.assets.open("live-catalog.json").bufferedReader().use { it.readText() })
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Channel(
                id = item.getString("id"),
                name = item.getString("name"),
                url = item.getString("url"),
                language = item.getString("language"),
                country = item.getString("country"),
                group = item.getString("group"),
                provenance = item.getString("provenance"),
                epgId = item.getString("epgId"),
                logoUrl = item.optString("logo").takeIf(Rules::safeStream).orEmpty()
            )
        }
        }.getOrDefault(emptyList()).filter(ContentPolicy::allowed)
    }

    fun seed(context: Context, store: Store) {
        val directory = runCatching {
            JSONArray(context.assets.open("tv-directory.json").bufferedReader().use { it.readText() })
        }.getOrNull()
        if (directory != null) {
            // Each entry has its own runCatching, so a malformed entry skips only itself, and the
            // early returns below act like continue.
            for (index in 0 until directory.length()) runCatching {
                val entry = directory.getJSONObject(index)
                if (entry.optString("playbackType") != "DIRECT_PLAYBACK") return@runCatching
                if (!entry.optBoolean("integrationAllowed")) return@runCatching
                val evidence = entry.optJSONObject("playbackEvidence")
                val resolution = entry.optJSONObject("http")
                // All checks must hold: for example, positionAdvanceMs of 2999 or zero decoded
                // video frames makes the entry not playable even with a PLAYABLE verdict.
                val playable = evidence != null && evidence.optString("verdict") == "PLAYABLE" &&
                        evidence.optBoolean("renderedFirstFrame") &&
                        evidence.optBoolean("isLive") &&
                        evidence.optLong("positionAdvanceMs") >= 3_000L &&
                        evidence.optInt("videoDecodedFrames") > 0 &&
                        evidence.optInt("audioDecodedBuffers") > 0
                val id = entry.getString("id")
                val current = health(store.prefs, id)
                val checked = resolution?.optString("checkedAt").orEmpty()
                val tested = if (playable) evidence?.optString("testedAt").orEmpty() else ""
                // An entry whose evidence does not qualify counts as a failure at its testedAt
                // time; without evidence neither time is set.
                val failed = if (evidence != null && !playable)
                    evidence.optString("testedAt") else ""
                // Compares ISO timestamps; if either fails to parse, a non-empty value only beats an empty one.
                fun newer(value: String, than: String) = runCatching {
                    Instant.parse(value) > Instant.parse(than)
                }.getOrElse { value.isNotEmpty() && than.isEmpty() }
                // The HTTP fields are replaced only together, and only when the bundled check is
                // newer than the stored one; a status of zero or less is stored as null.
                val bundle = newer(checked, current.checkedAt)
                // playableAt and failedAt move forward independently, so a stored later result is
                // never overwritten by older bundled evidence.
                store.health(id, current.copy(
                    httpStatus = if (bundle) resolution?.optInt("httpStatus")?.takeIf { it > 0 }
                        else current.httpStatus,
                    format = if (bundle) resolution?.optString("format", "UNKNOWN") ?: "UNKNOWN"
                        else current.format,
                    checkedAt = if (bundle) checked else current.checkedAt,
                    playableAt = if (newer(tested, current.playableAt)) tested else current.playableAt,
                    failedAt = if (newer(failed, current.failedAt)) failed else current.failedAt
                ))
            }
            // When the directory asset parsed, the live catalog is not used for seeding.
            return
        }
        val array = runCatching {
            JSONArray(context.assets.open("live-catalog.json").bufferedReader().use { it.readText() })
        }.getOrNull() ?: return
        // Here one runCatching wraps the loop, so a bad entry stops seeding of all later entries.
        runCatching {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val id = item.getString("id")
            val evidence = item.optJSONObject("playbackEvidence")
            val seeded = Health(
                httpStatus = if (item.isNull("httpStatus")) null else item.getInt("httpStatus"),
                format = item.optString("format"), checkedAt = item.optString("checkedAt"),
                playableAt = if (evidence != null && evidence.optString("verdict") == "PLAYABLE")
                    evidence.optString("testedAt") else ""
            )
            // A channel with no stored record gets the bundled one whole.
            if (!store.prefs.contains("health:$id")) {
                store.health(id, seeded)
                continue
            }
            val current = health(store.prefs, id)
            // For a channel that already has a record, only a strictly newer bundled success time
            // is merged in; its other fields stay as stored.
            val newSuccess = runCatching {
                Instant.parse(seeded.playableAt) > Instant.parse(current.playableAt)
            }.getOrElse { seeded.playableAt.isNotEmpty() && current.playableAt.isEmpty() }
            if (newSuccess)
                store.health(id, current.copy(playableAt = seeded.playableAt))
        }
        }
    }

    /**
     * A missing key parses as an empty object with format UNKNOWN and empty times, and unreadable
     * JSON falls back to Health().
     */
    fun health(prefs: SharedPreferences, id: String): Health = runCatching {
        val item = JSONObject(prefs.getString("health:$id", "{}")!!)
        Health(
            httpStatus = if (item.has("httpStatus") && !item.isNull("httpStatus")) item.getInt("httpStatus") else null,
            format = item.optString("format", "UNKNOWN"),
            checkedAt = item.optString("checkedAt"),
            playableAt = item.optString("playableAt"),
            failedAt = item.optString("failedAt"),
            error = item.optString("error")
        )
    }.getOrDefault(Health())
}
