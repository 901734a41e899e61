/*
 * Holds a station the user saved and converts it into a RadioStation, merging genre and language
 * into one tag string and deriving the codec and status labels.
 */
package family.tv

data class PersonalStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val country: String = "",
    val state: String = "",
    val city: String = "",
    val genre: String = "",
    val language: String = "",
    val logo: String = "",
    val homepage: String = "",
    val source: String = "",
    val codec: String = "MP3",
    val proven: Boolean = false,
    val unavailable: Boolean = false,
    val favorite: Boolean = false,
    val updatedAt: Long = 0,
) {
    /**
     * Blank genre or language is dropped before joining, so "Jazz" with blank language gives
     * "Jazz". The HLS guess runs only when a blank codec is passed explicitly, and it cuts the
     * query first, so "live.m3u8?t=1" still gives "HLS".
     */
    fun toRadio(): RadioStation = RadioStation(
        id,
        name,
        streamUrl,
        country,
        state,
        listOf(genre, language).filter(String::isNotBlank).joinToString(","),
        StationPresentation.reliableLogo(logo),
        // Without a stored codec, guess it from the stream URL's extension
        codec.ifBlank { if (streamUrl.substringBefore('?').endsWith(".m3u8", true)) "HLS" else "MP3" },
        "",
        if (unavailable) "UNAVAILABLE" else "PROVEN",
        "My Stations",
        "internal",
    )
}
