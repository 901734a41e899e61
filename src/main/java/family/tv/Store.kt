/*
 * Persists the TV device's state. Channels, recordings, library entries, per-stream health, EPG
 * import status and channel-to-XMLTV bindings are stored as JSON strings in a private
 * SharedPreferences file, while the program guide goes to a JSON file in app storage. Every list
 * loader goes through array and read, so a missing or corrupt key yields an empty list and single
 * records that fail to parse are dropped. Each save replaces the whole stored list and commits
 * asynchronously with apply.
 */
package family.tv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("family-tv-device", Context.MODE_PRIVATE)
    private val epgFile = File(context.filesDir, "epg-cache.json")
    /**
     * Writes one object per stream under "health:<id>". A null httpStatus is stored as
     * JSONObject.NULL so the key stays present, while org.json's put with a null value leaves
     * other fields out.
     */
    fun health(id: String, h: Health) = prefs.edit().putString(
        "health:$id",
        JSONObject().put("httpStatus", h.httpStatus ?: JSONObject.NULL).put("format", h.format).put("checkedAt", h.checkedAt).put("playableAt", h.playableAt).put("failedAt", h.failedAt).put("error", h.error).toString(),
    ).apply()
    /**
     * Unparseable JSON, or a non-string value under the key, yields an empty array instead of an
     * exception.
     */
    private fun array(key: String) = try { JSONArray(prefs.getString(key, "[]")) } catch (e: Throwable) { JSONArray() }
    /**
     * Converts elements one at a time, so a non-object element or a missing required field skips
     * only that record.
     */
    private inline fun <T> read(key: String, convert: (JSONObject) -> T): List<T> { val array = array(key); return (0 until array.length()).mapNotNull { index -> runCatching { convert(array.getJSONObject(index)) }.getOrNull() } }
    /**
     * The logo is optional: optString gives an empty string when it is absent, and a value
     * Rules.safeStream rejects also becomes empty.
     */
    fun channels() = read("channels") { value -> Channel(
        value.getString("id"), value.getString("name"), value.getString("url"), value.getString("language"), value.getString("country"), value.getString("group"), value.getBoolean("radio"), value.getString("provenance"), value.getString("epgId"), logoUrl = value.optString("logo").takeIf(Rules::safeStream).orEmpty(),
    ) }
    fun saveChannels(items: List<Channel>) = prefs.edit().putString("channels", JSONArray(items.map { JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("language", it.language).put("country", it.country).put("group", it.group).put("radio", it.radio).put("provenance", it.provenance).put("epgId", it.epgId).put("logo", it.logoUrl) }).toString()).apply()
    fun recordings() = read("recordings") { value -> Recording(value.getString("id"), value.getString("channelId"), value.getString("title"), Instant.parse(value.getString("start")), Instant.parse(value.getString("end")), value.getString("status"), value.getString("zone")) }
    fun saveRecordings(items: List<Recording>) = prefs.edit().putString("recordings", JSONArray(items.map { JSONObject().put("id", it.id).put("channelId", it.channelId).put("title", it.title).put("start", it.start.toString()).put("end", it.end.toString()).put("status", it.status).put("zone", it.zone) }).toString()).apply()
    /**
     * Whenever the cache file exists it wins over the "epg" pref key.
     */
    fun programs(): List<Program> = if (epgFile.isFile) readEpgFile() else read("epg") { it.program() }
    /**
     * The pref copy is removed only after the file write returns; if writeText throws, the old
     * copy stays readable.
     */
    fun savePrograms(items: List<Program>) { epgFile.writeText(JSONArray(items.map { it.programJson() }).toString()); prefs.edit().remove("epg").apply() }
    /**
     * Removing lastError lets a later success clear an earlier failure.
     */
    fun saveEpgSuccess(zone: String) = prefs.edit().putLong("epg.importedAt", System.currentTimeMillis()).putString("epg.zone", zone).putString("epg.source", "owner-xmltv").remove("epg.lastError").apply()
    fun saveEpgFailure(message: String) = prefs.edit().putString("epg.lastError", message.take(240)).apply()
    fun epgBindings(): Map<String, String> = runCatching {
        val object_ = JSONObject(prefs.getString("epg.bindings", "{}") ?: "{}")
        object_.keys().asSequence().associateWith(object_::optString).filterValues(String::isNotBlank)
    }.getOrDefault(emptyMap())
    fun saveEpgBinding(channelId: String, xmltvId: String) {
        val values = epgBindings().toMutableMap()
        // The id is trimmed, and a blank id deletes the binding: "  " removes it, " x.y " stores
        // "x.y".
        if (xmltvId.trim().isEmpty()) values.remove(channelId) else values[channelId] = xmltvId.trim()
        prefs.edit().putString("epg.bindings", JSONObject().apply { values.forEach { (key, value) -> put(key, value) } }.toString()).apply()
    }
    // Falls back to the copy kept in prefs when the cache file can't be read.
    private fun readEpgFile() = runCatching {
        val array = JSONArray(epgFile.readText())
        (0 until array.length()).mapNotNull { index -> runCatching { array.getJSONObject(index).program() }.getOrNull() }
    }.getOrElse { read("epg") { it.program() } }
    /**
     * Times round-trip as Instant ISO-8601 strings, and a parse failure drops that program.
     */
    private fun JSONObject.program() = Program(getString("channel"), getString("title"), Instant.parse(getString("start")), Instant.parse(getString("end")))
    private fun Program.programJson() = JSONObject().put("channel", channelId).put("title", title).put("start", start.toString()).put("end", end.toString())
    /**
     * Each entry comes back as a (uri, name) pair.
     */
    fun library() = read("library") { it.getString("uri") to it.getString("name") }
    fun saveLibrary(items: List<Pair<String, String>>) = prefs.edit().putString("library", JSONArray(items.map { JSONObject().put("uri", it.first).put("name", it.second) }).toString()).apply()
}
