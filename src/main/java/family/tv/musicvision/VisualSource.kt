package family.tv.musicvision

/**
 * The nullable result lets an implementation report that no visual was found for the song.
 */
fun interface VisualSource {
    /** Looks up the visual for a song by artist and title. */
    fun lookup(artist: String, title: String): SongVisual?
}
