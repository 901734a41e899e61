/*
 * Looks up song, video and artist visuals over the network through ArtistGallery.networkGet and
 * parses the responses with VisualPolicy.
 */
package family.tv.musicvision

object HttpsVisualSource : VisualSource, VideoVisualSource, ArtistVisualSource {
    /**
     * Batches reported by collect go to VisualLibrary.artistBatch when it is set, and only the
     * final images are returned.
     */
    override fun lookupArtist(name: String): List<ArtworkImage> = ArtistGallery.collect(
        name,
        http = ArtistGallery::networkGet
    ) { batch -> VisualLibrary.artistBatch?.invoke(batch) }.images

    override fun lookupVideo(artist: String, title: String): SongVisual? = get(VisualPolicy.videoSearchUrl(artist, title))
        ?.let { VisualPolicy.parseItunesVideos(it, artist, title) }

    /**
     * Song and video results are merged first, then any Deezer result is merged onto that. A
     * failed request or parse yields null, which is passed to VisualPolicy.merge as is.
     */
    override fun lookup(artist: String, title: String): SongVisual? {
        val songs = get(VisualPolicy.songSearchUrl(artist, title))?.let {
            VisualPolicy.parseItunesSongs(it, artist, title)
        }
        val videos = lookupVideo(artist, title)
        val merged = VisualPolicy.merge(songs, videos)
        // Deezer is only asked when the song search gave no artwork
        val deezer = if (songs?.artUrl.isNullOrBlank()) {
            get(VisualPolicy.deezerUrl(artist, title))?.let {
                VisualPolicy.parseDeezer(it, artist, title)
            }
        } else null
        return VisualPolicy.merge(merged, deezer)
    }

    private fun get(url: String) = ArtistGallery.networkGet(url)
}
