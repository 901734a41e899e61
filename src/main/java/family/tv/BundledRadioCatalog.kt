/*
 * Loads radio stations from three bundled JSON assets and merges them into one cached list.
 * RadioRules.unique removes duplicates, and only accepted stations are kept. The list is sorted
 * with stream candidates last, then by lowercase name. peek returns the cache, or an empty list,
 * without loading; forget clears it so the next load reads the assets again.
 */
package family.tv

import android.content.Context
import org.json.JSONArray

object BundledRadioCatalog {
    @Volatile private var memory: List<RadioStation>? = null

    fun peek(): List<RadioStation> = memory.orEmpty()

    /**
     * Double-checked locking: the volatile field lets cached reads skip the lock, and the second
     * check inside stops two threads both building the list.
     */
    fun load(context: Context): List<RadioStation> = memory ?: synchronized(this) {
        // A verified "Zeta" sorts before a candidate "Alpha", because STREAM_CANDIDATE ranks 1 and
        // every other state ranks 0.
        memory ?: (read(context, "radio-curated.json") + read(context, "radio-usa.json") + read(context, "radio-es-rock.json"))
            .let(RadioRules::unique)
            .sortedWith(compareBy<RadioStation>({ if (it.verificationState == "STREAM_CANDIDATE") 1 else 0 }, { it.name.lowercase() }))
            .also { memory = it }
    }

    internal fun forget() {
        memory = null
    }

    /**
     * A missing asset or bad JSON yields an empty list for that file, and a single undecodable
     * entry is skipped.
     */
    private fun read(context: Context, name: String): List<RadioStation> = runCatching {
        val array = JSONArray(context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() })
        buildList {
            for (index in 0 until array.length()) runCatching { RadioStore.decode(array.getJSONObject(index)) }.getOrNull()?.let(::add)
        }.filter(::accepted)
    }.getOrDefault(emptyList())

    private fun accepted(station: RadioStation): Boolean = RadioRules.eligible(station, true) &&
        (station.verificationState in setOf("STREAM_CANDIDATE", "STREAM_VERIFIED", "PLAYBACK_VERIFIED") ||
            (station.external && station.verificationState == "EXTERNAL_PLAYER"))
}
