package family.tv.musicvision

/**
 * Holds one catalogue entry: artist, title, genres, type, source link, channel, and playback and
 * download settings as text.
 */
data class CatalogVideo(
    val id: String,
    val artist: String,
    val title: String,
    val genres: List<String>,
    val videoType: String,
    val sourceUrl: String,
    val channel: String,
    val playbackMode: String,
    val downloadPermission: String
)
