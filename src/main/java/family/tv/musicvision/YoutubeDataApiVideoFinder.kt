package family.tv.musicvision

import kotlin.coroutines.cancellation.CancellationException

/** [VideoFinder] backed by YouTube Data API v3. Costs one search + one videos.list call. */
class YoutubeDataApiVideoFinder(
    private val apiKey: String,
    private val httpGet: suspend (String) -> String = { throw UnsupportedOperationException("HTTP not wired") },
) : VideoFinder {

    // A blank key disables lookups, and no HTTP call is made.
    override val enabled: Boolean = apiKey.isNotBlank()

    override suspend fun find(artist: String, title: String): VideoMatch? {
        if (!enabled) return null
        // Any failure along the way, other than cancellation, yields no match.
        return runCatching {
            val searchBody = httpGet(YoutubeDataApi.searchUrl(apiKey, artist, title))
            val hits = YoutubeDataApi.parseSearch(searchBody)
            // This return leaves find directly, so a search with no hits skips the videos.list
            // call.
            if (hits.isEmpty()) return null
            val videosBody = httpGet(YoutubeDataApi.videosUrl(apiKey, hits.map { it.videoId }))
            val embeddable = YoutubeDataApi.embeddableIds(videosBody)
            YoutubeDataApi.choose(artist, title, hits, embeddable)
        }.getOrElse { if (it is CancellationException) throw it; null }
    }
}
