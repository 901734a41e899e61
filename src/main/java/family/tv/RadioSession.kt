/*
 * Maps "rb:" media ids to stations and playback status text, and every check parses the id through
 * stationId. When resolving, the remembered station wins over the caller's pools. It sits in a
 * volatile field, so other threads see the latest remember or clear. displayStation uses its
 * fallback only when the id is not radio or names that fallback.
 */
package family.tv

/** Radio playback is keyed by media ids of the form "rb:<station id>". */
object RadioSession {
    private const val PREFIX = "rb:"
    @Volatile private var remembered: RadioStation? = null

    fun stationId(mediaId: String?): String? {
        if (mediaId == null || !mediaId.startsWith(PREFIX)) return null
        // A bare "rb:" leaves a blank remainder and yields null, so it never counts as radio.
        return mediaId.removePrefix(PREFIX).ifBlank { null }
    }

    fun isFamilyRadio(mediaId: String?): Boolean = stationId(mediaId) != null
    fun remember(station: RadioStation) { remembered = station }
    fun clearRemembered() { remembered = null }
    fun remembered(): RadioStation? = remembered

    fun resolve(mediaId: String?, vararg pools: List<RadioStation>): RadioStation? {
        val id = stationId(mediaId) ?: return null
        remembered?.let { if (it.id == id) return it }
        // Pools are searched in argument order and the first match wins.
        for (pool in pools) pool.firstOrNull { it.id == id }?.let { return it }
        return null
    }

    /** Falls back to [fallback] when nothing resolves and the media id is not radio or names the fallback. */
    fun displayStation(mediaId: String?, fallback: RadioStation?, vararg pools: List<RadioStation>): RadioStation? {
        val resolved = resolve(mediaId, *pools)
        if (resolved != null) return resolved
        val id = stationId(mediaId)
        return if (id == null || fallback?.id == id) fallback else null
    }

    fun matches(mediaId: String?, id: String?): Boolean =
        !id.isNullOrBlank() && stationId(mediaId) == id

    fun isPlaying(mediaId: String?, playing: Boolean): Boolean =
        isFamilyRadio(mediaId) && playing

    fun status(
        mediaId: String?,
        playing: Boolean,
        playbackState: Int,
        error: String? = null,
        pausedLabel: String = "PAUSED",
    ): String = when {
        // This branch comes first, so non-radio ids report STOPPED even when an error or the
        // playing flag is passed.
        !isFamilyRadio(mediaId) -> "STOPPED"
        error != null -> error
        playing -> "PLAYING"
        // Player states: 1 idle, 2 buffering, 4 ended
        playbackState == 2 -> "BUFFERING"
        playbackState == 1 || playbackState == 4 -> "STOPPED"
        else -> pausedLabel
    }
}
