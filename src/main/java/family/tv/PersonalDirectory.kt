/*
 * Keeps a user's list of saved stations and a queue of pending action strings, both loaded from
 * JSON text when the object is built and written back by text(). Each mutating method changes the
 * station list in place, and every change except merge appends a "kind:id" entry to the queue.
 * Stream addresses are compared through WorldwideRadio.canonical, so two stations whose addresses
 * canonicalize to the same value count as duplicates. SaveOutcome and merge hand back this same
 * instance, not a copy.
 */
package family.tv

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default text decodes to an empty station list and an empty queue.
 */
class PersonalDirectory(text: String = """{"version":1,"stations":[],"queue":[]}""") {
    private var stations = mutableListOf<PersonalStation>()
    private var queue = mutableListOf<String>()
    /**
     * Malformed text does not throw: read falls back to empty lists.
     */
    init { read(text) }

    /**
     * Both accessors return fresh copies, so callers cannot change the internal lists through
     * them.
     */
    fun stations(): List<PersonalStation> = stations.toList()
    fun queue(): List<String> = queue.toList()
    fun text(): String = JSONObject()
        .put("version", 1)
        .put("stations", JSONArray().apply { stations.forEach { put(encode(it)) } })
        .put("queue", JSONArray().apply { queue.forEach { put(it) } })
        .toString()

    /**
     * Saving needs both the caller's playback proof and draft.proven. A stream that canonical
     * rejects gives an outcome that is neither saved nor a duplicate. A match on id or canonical
     * stream returns the existing station with duplicate=true and leaves the lists unchanged.
     */
    fun saveProven(draft: PersonalStation, provenPlayback: Boolean, now: Long): SaveOutcome {
        if (!provenPlayback || !draft.proven) return SaveOutcome(this, null, false, false)
        val stream = WorldwideRadio.canonical(draft.streamUrl) ?: return SaveOutcome(this, null, false, false)
        stations.firstOrNull { it.id == draft.id || WorldwideRadio.canonical(it.streamUrl) == stream }?.let {
            return SaveOutcome(this, it, duplicate = true, saved = false)
        }
        // The canonical URL is what gets stored, so later duplicate checks and text() use it.
        val saved = draft.copy(streamUrl = stream, proven = true, unavailable = false, updatedAt = now)
        stations += saved
        queue += "save:${saved.id}"
        return SaveOutcome(this, saved, duplicate = false, saved = true)
    }

    /**
     * A missing id or unproven playback fails before the URL is checked.
     */
    fun replaceStream(id: String, streamUrl: String, provenPlayback: Boolean, now: Long): SaveOutcome {
        val index = stations.indexOfFirst { it.id == id }
        if (index < 0 || !provenPlayback) return SaveOutcome(this, null, false, false)
        val stream = WorldwideRadio.canonical(streamUrl) ?: return SaveOutcome(this, null, false, false)
        // Only other stations count as conflicts, so setting a station's own current stream again
        // succeeds.
        stations.firstOrNull { it.id != id && WorldwideRadio.canonical(it.streamUrl) == stream }?.let { return SaveOutcome(this, it, true, false) }
        val updated = stations[index].copy(streamUrl = stream, proven = true, unavailable = false, updatedAt = now)
        stations[index] = updated
        queue += "edit:${updated.id}"
        return SaveOutcome(this, updated, duplicate = false, saved = true)
    }

    /**
     * A blank name is refused. The edited fields are trimmed, while logo, homepage, source, codec
     * and stream stay as they were.
     */
    fun edit(id: String, name: String, genre: String, country: String, state: String, city: String, language: String, now: Long): PersonalStation? {
        val index = stations.indexOfFirst { it.id == id }
        if (index < 0 || name.isBlank()) return null
        val updated = stations[index].copy(name = name.trim(), genre = genre.trim(), country = country.trim(), state = state.trim(), city = city.trim(), language = language.trim(), updatedAt = now)
        stations[index] = updated
        queue += "edit:${updated.id}"
        return updated
    }

    fun favorite(id: String, on: Boolean, now: Long): PersonalStation? {
        val index = stations.indexOfFirst { it.id == id }
        if (index < 0) return null
        val updated = stations[index].copy(favorite = on, updatedAt = now)
        stations[index] = updated
        queue += "favorite:${updated.id}"
        return updated
    }

    fun markUnavailable(id: String, now: Long): PersonalStation? {
        val index = stations.indexOfFirst { it.id == id }
        if (index < 0) return null
        val updated = stations[index].copy(unavailable = true, updatedAt = now)
        stations[index] = updated
        queue += "unavailable:${updated.id}"
        return updated
    }

    /**
     * Without confirmation nothing happens. Every station with this id is removed, and a delete
     * entry is queued only if at least one was removed.
     */
    fun remove(id: String, confirmed: Boolean): Boolean {
        if (!confirmed) return false
        val removed = stations.removeAll { it.id == id }
        if (removed) queue += "delete:$id"
        return removed
    }

    /**
     * Incoming stations whose stream fails canonicalization are skipped. A match by id or
     * canonical stream is replaced only when the incoming updatedAt is strictly newer: local 100
     * against incoming 100 keeps the local copy, while 101 replaces it. Merging queues nothing.
     */
    fun merge(incoming: List<PersonalStation>): PersonalDirectory {
        incoming.forEach { station ->
            val stream = WorldwideRadio.canonical(station.streamUrl) ?: return@forEach
            val index = stations.indexOfFirst { it.id == station.id || WorldwideRadio.canonical(it.streamUrl) == stream }
            if (index < 0) stations += station.copy(streamUrl = stream)
            else if (station.updatedAt > stations[index].updatedAt) stations[index] = station.copy(streamUrl = stream)
        }
        return this
    }

    private fun read(text: String) {
        // Text that is not a JSON object leaves root null, so the array fallback below is tried.
        val root = runCatching { JSONObject(text) }.getOrNull()
        // Falls back to a bare array of stations when there is no versioned object.
        val rows = root?.optJSONArray("stations") ?: runCatching { JSONArray(text) }.getOrElse { JSONArray() }
        // Rows that decode rejects are dropped silently.
        stations = (0 until rows.length()).mapNotNull { decode(rows.optJSONObject(it)) }.toMutableList()
        val actions = root?.optJSONArray("queue") ?: JSONArray()
        // Blank queue entries are discarded, and a missing queue gives an empty one.
        queue = (0 until actions.length()).map { actions.optString(it) }.filter { it.isNotBlank() }.toMutableList()
    }

    private fun encode(station: PersonalStation) = JSONObject()
        .put("id", station.id)
        .put("name", station.name)
        .put("streamUrl", station.streamUrl)
        .put("country", station.country)
        .put("state", station.state)
        .put("city", station.city)
        .put("genre", station.genre)
        .put("language", station.language)
        .put("logo", station.logo)
        .put("homepage", station.homepage)
        .put("source", station.source)
        .put("codec", station.codec)
        .put("proven", station.proven)
        .put("unavailable", station.unavailable)
        .put("favorite", station.favorite)
        .put("updatedAt", station.updatedAt)

    /**
     * A row needs a non-blank stream and name, and must not be explicitly marked unproven, because
     * proven defaults to true. A missing id is derived from the stream, codec defaults to MP3, and
     * updatedAt defaults to 0, so any merged copy with a positive timestamp wins.
     */
    private fun decode(row: JSONObject?): PersonalStation? {
        if (row == null) return null
        val stream = row.optString("streamUrl")
        val name = row.optString("name")
        if (stream.isBlank() || name.isBlank() || !row.optBoolean("proven", true)) return null
        return PersonalStation(
            id = row.optString("id").ifBlank { WorldwideRadio.identity(stream) },
            name = name,
            streamUrl = stream,
            country = row.optString("country"),
            state = row.optString("state"),
            city = row.optString("city"),
            genre = row.optString("genre"),
            language = row.optString("language"),
            logo = row.optString("logo"),
            homepage = row.optString("homepage"),
            source = row.optString("source"),
            codec = row.optString("codec", "MP3"),
            proven = true,
            unavailable = row.optBoolean("unavailable"),
            favorite = row.optBoolean("favorite"),
            updatedAt = row.optLong("updatedAt")
        )
    }
}
