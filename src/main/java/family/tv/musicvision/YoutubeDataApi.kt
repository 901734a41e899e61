/*
 * Builds YouTube Data API v3 search and videos URLs, parses their JSON replies and picks one video
 * for a song. Search results from parseSearch supply the IDs for videosUrl. embeddableIds turns
 * that second reply into a set, and choose keeps only hits in the set and ranks them. Nothing is
 * shared between calls.
 */
package family.tv.musicvision

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONObject

/**
 * Thin helper around YouTube Data API v3: builds the request URLs, parses the
 * responses and picks an embeddable video.
 */
object YoutubeDataApi {

    fun searchUrl(apiKey: String, artist: String, title: String): String {
        // Trimming drops the stray space when artist or title is blank; URL encoding turns spaces
        // into "+".
        val q = URLEncoder.encode("${artist} ${title}".trim(), "UTF-8")
        val key = URLEncoder.encode(apiKey, "UTF-8")
        return "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video" +
            "&videoEmbeddable=true&safeSearch=strict&maxResults=8&q=$q&key=$key"
    }

    fun videosUrl(apiKey: String, ids: List<String>): String {
        // Only the first eight IDs are sent, matching maxResults=8 in the search URL; commas
        // become %2C.
        val joined = URLEncoder.encode(ids.take(8).joinToString(","), "UTF-8")
        val key = URLEncoder.encode(apiKey, "UTF-8")
        return "https://www.googleapis.com/youtube/v3/videos?part=status,snippet&id=$joined&key=$key"
    }

    fun embedUrl(videoId: String): String = "https://www.youtube.com/embed/$videoId"

    /**
     * Allows 6 to 32 letters, digits, "_" or "-", so IDs placed into URLs carry no other
     * characters.
     */
    fun isEmbedId(videoId: String): Boolean = videoId.matches(Regex("^[A-Za-z0-9_-]{6,32}$"))

    fun parseSearch(body: String): List<YoutubeHit> {
        // Malformed JSON or a missing "items" array yields an empty list instead of throwing.
        val items = runCatching { JSONObject(body).optJSONArray("items") }.getOrNull() ?: return emptyList()
        val out = mutableListOf<YoutubeHit>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optJSONObject("id")?.optString("videoId").orEmpty()
            // Skips items whose videoId is absent, empty or fails the pattern.
            if (!isEmbedId(id)) continue
            val sn = item.optJSONObject("snippet")
            out.add(YoutubeHit(
                videoId = id,
                videoTitle = sn?.optString("title").orEmpty(),
                channelName = sn?.optString("channelTitle").orEmpty(),
            ))
        }
        return out
    }

    /** Returns which IDs the videos.list call confirms are currently embeddable. */
    fun embeddableIds(body: String): Set<String> {
        // Malformed JSON or a missing "items" array yields an empty set.
        val items = runCatching { JSONObject(body).optJSONArray("items") }.getOrNull() ?: return emptySet()
        val out = mutableSetOf<String>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optString("id")
            val status = item.optJSONObject("status") ?: continue
            // An absent "embeddable" flag counts as false.
            if (status.optBoolean("embeddable", false) && isEmbedId(id)) out.add(id)
        }
        return out
    }

    fun choose(
        artist: String,
        title: String,
        hits: List<YoutubeHit>,
        embeddable: Set<String>,
    ): VideoMatch? {
        // Example: hits [A live, B official, C other] all embeddable sort to [B, A, C]; sortedBy
        // is stable, so ties keep search order.
        val ordered = hits
            .filter { embeddable.contains(it.videoId) }
            .sortedBy { hit ->
                when (VideoMatchRules.classify(hit.channelName, hit.videoTitle).canonical()) {
                    VideoKind.OFFICIAL_VIDEO -> 0
                    VideoKind.LIVE_PERFORMANCE -> 1
                    else -> 2
                }
            }
        // Null when no hit was confirmed embeddable.
        val chosen = ordered.firstOrNull() ?: return null
        // Duration stays null because neither reply is parsed for it; kind is classified again for
        // the chosen hit.
        return VideoMatch(
            fingerprint = SongNormalizer.fingerprint(artist, title),
            artist = SongNormalizer.display(artist),
            title = SongNormalizer.display(title),
            videoId = chosen.videoId,
            videoUrl = embedUrl(chosen.videoId),
            channelName = chosen.channelName,
            durationSeconds = null,
            kind = VideoMatchRules.classify(chosen.channelName, chosen.videoTitle).canonical(),
            verified = true,
            lastCheckedAt = Instant.now(),
        )
    }
}
