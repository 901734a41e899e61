/*
 * Turns Jellyfin server JSON replies into app values: sign-in results, the id of one named
 * library, media lists and playback addresses. signIn sorts transport and HTTP status failures
 * first, then hands a 2xx body to login, and records exactly one category in JellyfinLog per call.
 * playback depends on JellyfinAddress.accept for its base address and picks a static stream or a
 * server-supplied transcoding path. classify produces a category string that playbackMessage turns
 * into user-facing text.
 */
package family.tv.jellyfin

import org.json.JSONArray
import org.json.JSONObject

/** Maps Jellyfin metadata into the app's visual groups. */
object JellyfinCatalog {
    const val LIBRARY = "MusicVision - Videos Musicales"

    /**
     * Types match in any case; a music video, movie or video whose genres include "concert" in any
     * case becomes CONCERT, so ("MusicVideo", ["Rock", "Concert"]) gives CONCERT. Unknown types
     * return null, which media uses to drop the item.
     */
    fun kind(type: String, genres: List<String>): JellyfinKind? = when (type.lowercase()) {
        "musicalbum" -> JellyfinKind.MUSIC
        "musicvideo" -> if (genres.any { it.equals("concert", true) }) JellyfinKind.CONCERT else JellyfinKind.MUSIC_VIDEO
        "movie", "video" -> if (genres.any { it.equals("concert", true) }) JellyfinKind.CONCERT else JellyfinKind.MOVIE
        "audio" -> JellyfinKind.MUSIC
        else -> null
    }

    fun typed(value: String): String = value.trim(*charArrayOf())

    /**
     * Null when either trimmed value is empty, so callers can skip the request; otherwise the
     * trimmed pair.
     */
    fun prepared(username: String, password: String): Pair<String, String>? {
        val user = typed(username)
        val secret = typed(password)
        return if (user.isEmpty() || secret.isEmpty()) null else user to secret
    }

    fun loginBody(username: String, password: String): String =
        JSONObject().put("Username", username).put("", password).toString()

    fun signIn(reply: JellyfinReply): JellyfinLogin {
        // This runs before the status checks because code 0 is outside 200..299 and would
        // otherwise be logged as "http".
        if (reply.failure == "connection" || reply.code == 0) {
            JellyfinLog.record("auth", reply.code, "connection")
            return JellyfinLogin(JellyfinPhase.ERROR, "The server did not respond.")
        }
        if (reply.code !in 200..299) {
            // For example 401 logs "unauthorized" and shows "The playback account was not
            // accepted.", while 500 logs "http" and shows "Sign-in was not accepted."
            val category = when (reply.code) {
                400 -> "bad-request"
                401 -> "unauthorized"
                403 -> "forbidden"
                else -> "http"
            }
            JellyfinLog.record("auth", reply.code, category)
            return JellyfinLogin(JellyfinPhase.ERROR, when (category) {
                "unauthorized" -> "The playback account was not accepted."
                "bad-request" -> "The server rejected the sign-in request."
                "forbidden" -> "This account cannot sign in."
                else -> "Sign-in was not accepted."
            })
        }
        val login = login(reply.body)
        // This category only goes to the log: a failed login whose message mentions the
        // administrator logs "administrator", and every other failure from login, including a
        // missing token, logs "invalid-json".
        val category = when {
            login.phase == JellyfinPhase.CONNECTED -> "accepted"
            login.message.contains("administrator") -> "administrator"
            else -> "invalid-json"
        }
        JellyfinLog.record("auth", reply.code, category)
        return login
    }

    /**
     * Rejects a body that does not parse or lacks a User object. The administrator policy is
     * checked before the token is read, so an administrator never reaches CONNECTED even when a
     * token is present. A connected result carries the user's name, id and token.
     */
    fun login(body: String): JellyfinLogin {
        val root = runCatching { JSONObject(body) }.getOrNull()
            ?: return JellyfinLogin(JellyfinPhase.ERROR, "Sign-in was not accepted.")
        val user = root.optJSONObject("User")
            ?: return JellyfinLogin(JellyfinPhase.ERROR, "Sign-in was not accepted.")
        if (user.optJSONObject("Policy")?.optBoolean("IsAdministrator") == true) {
            return JellyfinLogin(JellyfinPhase.ERROR, "Use a playback account, not the administrator.")
        }
        val token = root.optString("AccessToken")
        val id = user.optString("")
        if (token.isBlank() || id.isBlank()) {
            return JellyfinLogin(JellyfinPhase.ERROR, "Sign-in was not accepted.")
        }
        return JellyfinLogin(JellyfinPhase.CONNECTED, user.optString("Name"), id, token)
    }

    /**
     * Returns the id of the first view whose Name equals library exactly; an empty string means
     * the body did not parse, had no Items, or had no match.
     */
    fun viewId(body: String, library: String = LIBRARY): String {
        val views = runCatching { JSONObject(body).optJSONArray("Items") }.getOrNull() ?: return ""
        for (index in 0 until views.length()) {
            val item = views.optJSONObject(index) ?: continue
            if (item.optString("Name") == library) return item.optString("")
        }
        return ""
    }

    /**
     * Builds a request body that caps bitrate at 120,000,000 both at the top level and in the
     * device profile, starts at tick 0, and enables direct play, direct stream and transcoding
     * together.
     */
    fun playbackRequest(userId: String): String {
        val direct = JSONObject().put("Container", "").put("Type", "Video")
            .put("VideoCodec", "h264,hevc,mpeg4,vp9").put("AudioCodec", "")
        val transcoding = JSONObject().put("Container", "").put("Type", "Video")
            .put("VideoCodec", "").put("AudioCodec", "").put("Protocol", "http")
            .put("Context", "Streaming")
        val profile = JSONObject().put("MaxStreamingBitrate", 120_000_000)
            .put("DirectPlayProfiles", JSONArray().put(direct))
            .put("TranscodingProfiles", JSONArray().put(transcoding))
        return JSONObject().put("UserId", userId).put("MaxStreamingBitrate", 120_000_000)
            .put("StartTimeTicks", 0).put("AutoOpenLiveStream", false).put("EnableDirectPlay", true)
            .put("EnableDirectStream", true).put("EnableTranscoding", true)
            .put("DeviceProfile", profile).toString()
    }

    /** Resolves the stream address for one item, preferring the original file over a transcode. */
    fun playback(server: String, itemId: String, info: String, allowLocalHttp: Boolean = false): JellyfinPlay? {
        // A refused server address ends the call before info is parsed.
        val base = JellyfinAddress.accept(server, allowLocalHttp) ?: return null
        if (!itemId.matches(Regex(""))) return null
        // Only the first media source is considered; a missing array or invalid JSON gives null.
        val source = runCatching { JSONObject(info).optJSONArray("MediaSources")?.optJSONObject(0) }
            .getOrNull() ?: return null
        val container = source.optString("Container").lowercase()
        val compatible = container in setOf("", "", "", "")
        // Either server flag or a compatible container is enough to take the static stream path.
        val sourceOffered = source.optBoolean("SupportsDirectPlay") ||
            source.optBoolean("SupportsDirectStream") || compatible
        if (!sourceOffered) {
            val transcode = source.optString("TranscodingUrl")
            // A transcode is used only when the server supports it and the URL is a path starting
            // with "/", which is then appended to the accepted base address.
            val offered = source.optBoolean("SupportsTranscoding") && transcode.startsWith("/") &&
                !transcode.contains("", ignoreCase = true)
            return if (offered) JellyfinPlay("$base$transcode", false) else null
        }
        // The source id is appended only when it passes the check, otherwise the stream address
        // goes without it. The flag is true for this static stream and false for the transcode
        // path.
        val sourceId = source.optString("").takeIf { it.matches(Regex("")) }
        val sourceParam = sourceId?.let { "&MediaSourceId=$it" }.orEmpty()
        return JellyfinPlay("$base/Videos/$itemId/stream?static=true$sourceParam", true)
    }

    /** Returns the safe, user-facing message for one playback-failure category. */
    fun playbackMessage(category: String): String = when (category) {
        "redirect" -> "The server redirected the video."
        "connection" -> "The video server did not respond."
        "http-401" -> "Playback was not authorized."
        "http-403" -> "Playback was refused."
        "http-404" -> "The video was not found."
        "hls" -> "This file was offered as a live stream."
        "json" -> "The server did not return a video."
        "media" -> ""
        "format" -> "The server did not return a video."
        else -> "This video did not play."
    }

    /** Classifies a completed server reply into a playback-failure category. */
    fun classify(code: Int, type: String, prefix: String, failure: String = ""): String = when {
        // Status checks come before content checks, so a 302 is always "redirect" and a 404 is
        // always "http-404", whatever its content type or body prefix.
        failure == "connection" || code == 0 -> "connection"
        code in 300..399 -> "redirect"
        code == 401 -> "http-401"
        code == 403 -> "http-403"
        code == 404 -> "http-404"
        type.lowercase().contains("mpegurl") || prefix.trimStart().startsWith("") -> ""
        type.lowercase().contains("json") || prefix.trimStart().startsWith("{") -> "json"
        code != 200 && code != 206 -> "http"
        type.lowercase().let { it.startsWith("video/") || it.startsWith("audio/") ||
            it.contains("octet-stream") || it.contains("") } -> "media"
        else -> "unknown"
    }

    /**
     * Items are dropped when they lack an id or name or have a type that kind does not map.
     * RunTimeTicks become milliseconds by dividing by 10,000, so 1,800,000,000 ticks gives
     * 180,000; missing or non-positive ticks give 0. The image tag comes from ImageTags.Primary,
     * or is empty when absent.
     */
    fun media(body: String): List<JellyfinMedia> {
        val items = runCatching { JSONObject(body).optJSONArray("Items") }.getOrNull() ?: return emptyList()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("")
            val title = item.optString("Name")
            if (id.isBlank() || title.isBlank()) return@mapNotNull null
            val genres = item.optJSONArray("Genres")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            }.orEmpty()
            val kind = kind(item.optString("Type"), genres) ?: return@mapNotNull null
            val ticks = item.optLong("RunTimeTicks")
            JellyfinMedia(id, title, kind, if (ticks > 0) ticks / 10_000 else 0, item.optJSONObject("ImageTags")?.optString("Primary").orEmpty())
        }
    }
}
