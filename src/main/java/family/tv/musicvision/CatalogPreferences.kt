/*
 * Stores shuffle preferences as one JSON string under KEY. save writes all four fields. load
 * parses them back and returns the fallback when the key is missing or the JSON is malformed.
 * seedIfEmpty writes the fallback only when nothing is stored yet.
 */
package family.tv.musicvision

import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

object CatalogPreferences {
    const val KEY = "musicvision.catalog.shuffle"

    fun load(
        prefs: SharedPreferences,
        fallback: CatalogShufflePreferences,
    ): CatalogShufflePreferences {
        val raw = prefs.getString(KEY, null) ?: return fallback
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return fallback
        // A missing genres or videoTypes array loads as an empty list, not as the fallback's list.
        // Missing booleans take the fallback's values.
        return CatalogShufflePreferences(
            genres = root.optJSONArray("genres").strings(),
            videoTypes = root.optJSONArray("videoTypes").strings(),
            avoidAdjacentArtist = root.optBoolean("avoidAdjacentArtist", fallback.avoidAdjacentArtist),
            avoidDuplicateVideo = root.optBoolean("avoidDuplicateVideo", fallback.avoidDuplicateVideo),
        )
    }

    fun save(prefs: SharedPreferences, value: CatalogShufflePreferences) {
        val root = JSONObject()
            .put("genres", JSONArray(value.genres))
            .put("videoTypes", JSONArray(value.videoTypes))
            .put("avoidAdjacentArtist", value.avoidAdjacentArtist)
            .put("avoidDuplicateVideo", value.avoidDuplicateVideo)
        prefs.edit { putString(KEY, root.toString()) }
    }

    fun seedIfEmpty(prefs: SharedPreferences, fallback: CatalogShufflePreferences) {
        if (prefs.getString(KEY, null) == null) save(prefs, fallback)
    }

    /**
     * Drops blank entries, so ["rock", ""] reads as ["rock"]. A null array gives an empty list.
     */
    private fun JSONArray?.strings(): List<String> {
        val array = this ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            array.optString(index).takeIf { it.isNotBlank() }
        }
    }
}
