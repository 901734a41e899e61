/*
 * Value type holding a song's display text plus flags for showing the song and its art.
 */
package family.tv.musicvision

data class NowPlaying(
    val title: String,
    val artist: String,
    val station: String,
    val status: String,
    val showSong: Boolean,
    val showArt: Boolean,
)
