/*
 * Immutable record of one search result, shared by parsing, ranking and saved-search storage.
 */
package family.tv.musicvision

data class TvHit(
    val videoId: String, val title: String, val channel: String,
    val artist: String, val song: String, val durationMs: Long,
    val thumbnail: String, val url: String, val variant: String,
    val channelId: String = "", val origin: String = "")
