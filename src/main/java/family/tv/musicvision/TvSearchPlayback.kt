/*
 * Opens hits in Brave and keeps the last search in SharedPreferences so it can be restored.
 * remember writes the query, results and status and sets OPEN_FLAG. saved reads them back through
 * TvBridgeClient.parseResults. close clears only the flag and leaves the stored data in place.
 */
package family.tv.musicvision

import android.content.Context
import android.content.SharedPreferences
import family.tv.brave.BraveOpen
import family.tv.brave.BraveOpenMode
import family.tv.brave.BraveWatch
import org.json.JSONArray
import org.json.JSONObject

object TvSearchPlayback {
    const val OPEN_FLAG = "tv.search.open"
    const val OPENED = "Opening in Brave. YouTube may leave the video muted. Tap the mute icon in Brave. Family TV cannot control that."
    const val MISSING = "Brave is not installed. Search stays available."

    fun open(context: Context, hit: TvHit, radioPlaying: Boolean, stationId: String,
             pause: () -> Unit, resume: () -> Unit): Boolean {
        // Returns false without opening anything when the URL is a direct https link that
        // canUseMedia3 accepts; other URLs go to Brave, and the result is what BraveWatch.open
        // reports.
        if (TvBridgeClient.canUseMedia3(hit.url)) return false
        return BraveWatch.open(context, hit.url, BraveOpen(
            BraveOpenMode.VIDEO_AUDIO, radioPlaying, stationId, pause, resume))
    }

    fun remember(prefs: SharedPreferences, text: String, mode: String, limit: Int,
                 openedId: String, results: List<TvHit>, status: String) {
        val items = JSONArray()
        results.forEach {
            // Uses the same keys that parseResults reads, so saved hits pass the same filters when
            // restored.
            items.put(JSONObject().put("videoId", it.videoId).put("title", it.title)
                .put("channel", it.channel).put("artist", it.artist).put("song", it.song)
                .put("durationMs", it.durationMs).put("thumbnail", it.thumbnail)
                .put("url", it.url).put("variant", it.variant).put("channelId", it.channelId)
                .put("origin", it.origin))
        }
        // commit writes synchronously, unlike close, which uses apply.
        prefs.edit().putBoolean(OPEN_FLAG, true).putString("tv.search.text", text)
            .putString("tv.search.mode", mode).putInt("tv.search.limit", limit)
            .putString("tv.search.opened", openedId).putString("tv.search.results", items.toString())
            .putString("tv.search.status", status).commit()
    }

    fun saved(prefs: SharedPreferences): SavedSearch {
        // Wrapping the stored array as results lets parseResults revalidate it, so corrupt data
        // restores as an empty list.
        val body = """{"results":${prefs.getString("tv.search.results", "[]")}}"""
        val results = TvBridgeClient.parseResults(body)
        val stored = prefs.getString("tv.search.status", "").orEmpty()
        // With no stored status, 3 restored hits yield "3 videos guardados." and no hits yield a
        // blank status.
        val status = stored.ifBlank { if (results.isEmpty()) "" else "${results.size} videos guardados." }
        val text = prefs.getString("tv.search.text", "").orEmpty()
        val mode = prefs.getString("tv.search.mode", "artist").orEmpty().ifBlank { "artist" }
        val stored2 = prefs.getInt("tv.search.limit", 10)
        // Any stored limit other than 5, 10 or 25 falls back to 10.
        val limit = if (stored2 == 5 || stored2 == 10 || stored2 == 25) stored2 else 10
        val opened = prefs.getString("tv.search.opened", "").orEmpty()
        return SavedSearch(text, mode, limit, opened, results, status)
    }

    fun close(prefs: SharedPreferences) = prefs.edit().putBoolean(OPEN_FLAG, false).apply()
}
