package family.tv.musicvision

import java.net.URI
import java.util.Locale

/** Pure playability and selection rules for video previews. */
object VideoPlayback {
    private val hosts = setOf("video-ssl.itunes.apple.com", "video.itunes.apple.com")

    /** Permits only HTTPS iTunes preview video assets (.m4v or .mp4). */
    fun playablePreview(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // Rejects embedded credentials and any host outside the two iTunes video hosts.
        if (uri.scheme != "https" || uri.userInfo != null || uri.host !in hosts) return false
        val path = uri.path.orEmpty().lowercase(Locale.ROOT)
        return !(path.endsWith(".m4a") || path.endsWith(".mp3")) &&
            (path.endsWith(".m4v") || path.endsWith(".mp4"))
    }

    /** Returns the playable preview URLs in their original order, without duplicates. */
    fun playable(urls: List<String>): List<String> =
        urls.filter(::playablePreview).distinct()

    /** Wraps forward/backward selection through a non-empty candidate list. */
    fun step(index: Int, count: Int, delta: Int): Int {
        // A zero or negative count yields 0 instead of dividing by zero.
        if (count <= 0) return 0
        // Kotlin's % keeps the sign of the left operand, so negatives are shifted up: step(0, 3,
        // -1) gives 2.
        return ((index + delta) % count).let { if (it < 0) it + count else it }
    }

    /** Radio is paused only if it was playing. */
    fun pauseRadio(radioPlaying: Boolean): Boolean = radioPlaying

    /** Radio is resumed only if it was paused for the preview. */
    fun resumeRadio(pausedForPreview: Boolean): Boolean = pausedForPreview
}
