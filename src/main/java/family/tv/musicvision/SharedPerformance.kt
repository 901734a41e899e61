/*
 * Holds the station's current song, images, identification and stream details, and turns them into
 * a NowPlaying view.
 */
package family.tv.musicvision

data class SharedPerformance(
    val sessionId: String = "",
    val stationId: String = "",
    val stationName: String = "",
    val title: String = "",
    val artist: String = "",
    val imageUrl: String = "",
    val imageUrls: List<String> = emptyList(),
    val imageSource: String = "none",
    val attribution: String = "",
    val identification: String = "",
    val playbackStatus: String = "",
    val songKey: String = "",
    val songVersion: Long = 0L,
    val showSong: Boolean = false,
    val videoAvailable: Boolean = false,
    val videoChecked: Boolean = false,
    val streamUrls: List<String> = emptyList()
) {
    /**
     * Until showSong is true, the title is a waiting message, the artist is blank and
     * playbackStatus stands in for identification. The last flag is true when either image field
     * has content, so an empty imageUrls with a set imageUrl still gives true.
     */
    fun asNowPlaying() = NowPlaying(
        if (showSong) title else "Waiting for song identification",
        if (showSong) artist else "",
        stationName,
        if (showSong) identification else playbackStatus,
        showSong,
        imageUrls.isNotEmpty() || imageUrl.isNotEmpty()
    )
}
