/*
 * Keeps a small JSON file in the app cache that maps station ids to their last known logo URL,
 * with at most 200 entries. Every read and write holds one lock and reloads the whole file. A
 * missing or unreadable file, and any malformed row, count as empty.
 */
package family.tv

import android.content.Context

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

object StationLogoIndex {
  private const val MAX = 200
  private val gate = Any()
  fun read(file: File, id: String): String = synchronized(gate) { load(file).firstOrNull { it.first == id }?.second.orEmpty() }
  fun save(file: File, id: String, url: String) {
    val logo = StationPresentation.reliableLogo(url)
    if (id.isBlank() || logo.isBlank()) return
    synchronized(gate) {
      // Saving an id moves it to the end of the list, so takeLast drops the oldest entries once
      // there are more than MAX.
      runCatching { write(file, (load(file).filterNot { it.first == id } + (id to logo)).takeLast(MAX)) }
    }
  }
  fun remove(file: File, id: String) {
    synchronized(gate) { runCatching { write(file, load(file).filterNot { it.first == id }) } }
  }
  fun file(context: Context): File = File(context.cacheDir, "radio-logo-index.json")
  private fun load(file: File): List<Pair<String, String>> {
    if (!file.isFile) return emptyList()
    val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return emptyList()
    return buildList {
      for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        val id = item.optString("id")
        val logo = StationPresentation.reliableLogo(item.optString("url"))
        // Rows whose url no longer passes reliableLogo are skipped on load.
        if (id.isNotBlank() && logo.isNotBlank()) add(id to logo)
      }
    }
  }
  // Writes to a temporary file first, then moves it into place.
  private fun write(file: File, rows: List<Pair<String, String>>) {
    val parent = file.parentFile ?: return
    if (!parent.exists() && !parent.mkdirs()) return
    val array = JSONArray(); rows.forEach { (id, url) -> array.put(JSONObject().put("id", id).put("url", url)) }
    val temp = File(parent, "${file.name}.${System.nanoTime()}.tmp")
    try {
      temp.writeText(array.toString())
      // If the rename fails, the temp file is copied over the target instead; either way, the temp
      // file is deleted afterwards.
      if (!temp.renameTo(file) && temp.isFile) temp.copyTo(file, overwrite = true)
    } finally {
      if (temp.exists()) temp.delete()
    }
  }
}
