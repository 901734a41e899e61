/*
 * Limits the guide to United States entries, minus the ids listed in a bundled asset.
 */
package family.tv

import android.content.Context
import org.json.JSONObject

object UsaGuideRules {
    /**
     * The country is trimmed and uppercased first, so " usa " matches.
     */
    fun visible(id: String, country: String, hidden: Set<String>) = id !in hidden && country.trim().uppercase() in setOf("US", "USA", "UNITED STATES", "UNITED STATES OF AMERICA")

    /**
     * Any failure opening or parsing the asset gives an empty set, which hides nothing.
     */
    fun loadHidden(context: Context): Set<String> = runCatching {
        val path = "tv-guide-visibility.json"
        val hiddenIds = JSONObject(context.assets.open(path).bufferedReader().use { it.readText() }).getJSONArray("hiddenIds")
        (0 until hiddenIds.length()).map(hiddenIds::getString).toSet()
    }.getOrDefault(emptySet())
}
