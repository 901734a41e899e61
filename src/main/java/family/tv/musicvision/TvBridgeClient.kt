/*
 * Builds and checks requests to a MusicVision bridge server on the local network, and turns its
 * JSON replies into TvHit lists. endpoint applies the allowedHost check before forming an http
 * URL. searchJson and saveJson build request bodies. parseResults filters and normalizes the
 * results array, and message extracts an error text or uses a fallback.
 */
package family.tv.musicvision

import org.json.JSONArray
import org.json.JSONObject

object TvBridgeClient {
    const val DEFAULT_HOST = "172.20.10.2"
    const val DEFAULT_PORT = 8767
    const val SERVER_UNAVAILABLE = "MusicVision server unavailable"

    // Accepts loopback and private IPv4 hosts (10/8, 172.16/12, 192.168/16).
    fun allowedHost(host: String): Boolean {
        val clean = host.trim().removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":")
        if (clean == "localhost" || clean == "127.0.0.1") return true
        val p = clean.split(".")
        if (p.size != 4 || p.any { it.toIntOrNull() == null || it.toInt() !in 0..255 }) return false
        val n = p.map { it.toInt() }
        return n[0] == 10 || (n[0] == 172 && n[1] in 16..31) || (n[0] == 192 && n[1] == 168)
    }

    fun endpoint(host: String, port: Int, path: String): String {
        val clean = host.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore("/")
            .substringBefore(":")
        // A rejected host, a port outside 1..65535 or a path not under /tv/ yields an empty string
        // instead of a URL, so callers must check for it.
        if (!allowedHost(clean) || port !in 1..65535 || !path.startsWith("/tv/")) return ""
        return "http://$clean:$port$path"
    }

    fun canUseMedia3(url: String): Boolean {
        val host = url.lowercase()
        // These are plain substring tests, so a YouTube domain anywhere in the URL rules it out,
        // and http links are rejected as well.
        return !host.contains("youtube.com") && !host.contains("youtu.be") && !host.contains("youtube-nocookie.com") && host.startsWith("https://")
    }

    fun searchJson(text: String, mode: String, limit: Int): String =
        JSONObject().put("text", text.trim()).put("mode", mode).put("limit", limit).toString()

    fun saveJson(hit: TvHit, artist: String, song: String): String =
        JSONObject().put("videoId", hit.videoId).put("url", hit.url).put("title", hit.title)
            .put("channel", hit.channel).put("durationMs", hit.durationMs).put("thumbnail", hit.thumbnail)
            .put("artist", artist.trim()).put("song", song.trim()).put("variant", hit.variant)
            .put("channelId", hit.channelId).toString()

    fun parseResults(body: String): List<TvHit> {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        val array = root.optJSONArray("results") ?: JSONArray()
        val seen = linkedSetOf<String>()
        return List(array.length()) { index -> array.optJSONObject(index) }.mapNotNull { item ->
            item ?: return@mapNotNull null
            val id = item.optString("videoId")
            // seen.add runs only for ids that pass isEmbedId, and it keeps the first occurrence;
            // an id is marked seen even if its url check below fails, so later copies of it are
            // dropped too.
            if (!YoutubeDataApi.isEmbedId(id) || !seen.add(id)) return@mapNotNull null
            val url = item.optString("url")
            if (!url.startsWith("https://www.youtube.com/watch?v=$id")) return@mapNotNull null
            val thumbnail = item.optString("thumbnail").takeIf { it.startsWith("https://") }.orEmpty()
            val rawOrigin = item.optString("origin")
            // Any origin other than official or vevo, including a missing one, becomes unverified.
            TvHit(id, item.optString("title"), item.optString("channel"),
                item.optString("artist"), item.optString("song"), item.optLong("durationMs"), thumbnail, url,
                item.optString("variant"), item.optString("channelId"),
                when (rawOrigin) { "official", "vevo" -> rawOrigin; else -> "unverified" })
        }
    }

    /**
     * Falls back when the body is not JSON or its message is blank.
     */
    fun message(body: String, fallback: String): String =
        runCatching { JSONObject(body).optString("message") }.getOrDefault("").ifBlank { fallback }
}
