package family.tv.musicvision

/** Reads the song fields out of raw stream metadata: key="value" title envelopes and ID3 text frames. */
object StreamMetadata {
    /** A stream title that carries its fields as key="value" pairs. */
    data class Envelope(
        val title: String?,
        val artist: String?,
        val nonMusic: Boolean,
        val playlistTitle: Boolean,
    )

    private val pair = Regex("""(\w+)\s*=\s*"([^"]*)"""")

    /** Null when [raw] holds no title or artist pair; a spot marker other than music ("M") marks it non-music. */
    fun envelope(raw: String?): Envelope? {
        val fields = pair.findAll(raw.orEmpty()).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
        if ("title" !in fields && "artist" !in fields) return null
        val spot = fields["song_spot"]
        return Envelope(
            title = fields["title"]?.takeIf { it.isNotBlank() },
            artist = fields["artist"]?.takeIf { it.isNotBlank() },
            nonMusic = spot != null && !spot.equals("M", ignoreCase = true),
            playlistTitle = true,
        )
    }

    /** Title (TIT2) and artist (TPE1) from ID3 text frames given as (id, value); the first non-blank value wins. */
    fun fromFrames(frames: List<Pair<String, String>>): Pair<String?, String?> {
        fun first(id: String) = frames.firstOrNull { it.first == id && it.second.isNotBlank() }?.second
        return first("TIT2") to first("TPE1")
    }
}
