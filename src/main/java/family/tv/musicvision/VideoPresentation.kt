/*
 * Pure rules that turn playability, source and duration into a span, caption and button state,
 * plus volume, audio focus and follow-up decisions.
 */
package family.tv.musicvision

/** Caption, playability, slideshow and audio rules for video presentation. */
object VideoPresentation {
    enum class Span { NONE, PREVIEW, FULL, UNKNOWN }
    enum class Button { VIDEO_AVAILABLE, VIDEO_SEARCHING, VIDEO_UNAVAILABLE }

    const val SLIDE_LIMIT = 20
    const val SLIDE_MS = 15_000L
    const val AUDIBLE = 1f
    const val SILENT = 0f

    fun span(previewSource: Boolean, playable: Boolean, durationMs: Long): Span = when {
        !playable -> Span.NONE
        previewSource -> Span.PREVIEW
        // A non-preview source of 120 s or more counts as full; for example, 119,600 ms rounds to
        // 120 s and gives FULL.
        seconds(durationMs)?.let { it >= 120 } == true -> Span.FULL
        // Shorter known durations are PREVIEW, and durations under one second give UNKNOWN.
        seconds(durationMs) != null -> Span.PREVIEW
        else -> Span.UNKNOWN
    }

    fun label(span: Span, durationMs: Long = -1): String = when (span) {
        Span.NONE -> "No video available"
        Span.FULL -> "Full video"
        Span.PREVIEW -> seconds(durationMs)?.let { "Preview · $it s" } ?: "Preview"
        Span.UNKNOWN -> "Video"
    }

    /**
     * Rounds to the nearest second: 1,499 ms gives 1 and 1,500 ms gives 2, while anything below
     * 1,000 ms, including the -1 default, gives null.
     */
    fun seconds(durationMs: Long): Int? =
        if (durationMs < 1_000) null else ((durationMs + 500) / 1_000).toInt()

    fun audible(): Float = AUDIBLE
    fun silent(): Float = SILENT
    fun changesSystemVolume(): Boolean = false
    fun holdsAudioFocus(audible: Boolean): Boolean = audible
    fun shouldReplay(span: Span): Boolean = false
    /**
     * Only a natural end moves on to the slideshow; any other end stays on video.
     */
    fun followUp(naturalEnd: Boolean): String =
        if (naturalEnd) "SLIDESHOW" else "VIDEO"
    fun prefer(urls: List<String>): List<String> =
        VideoPlayback.playable(urls).sortedBy { if (VideoPlayback.playablePreview(it)) 1 else 0 }
    /**
     * Playability outranks an ongoing search, so a found video shows as available even while a
     * search is running.
     */
    fun button(playable: Boolean, searching: Boolean): Button =
        when {
            playable -> Button.VIDEO_AVAILABLE
            searching -> Button.VIDEO_SEARCHING
            else -> Button.VIDEO_UNAVAILABLE
        }

    /** Reuses the photo boundary and caps the result to SLIDE_LIMIT distinct displayable slides. */
    fun slides(urls: List<String>): List<String> =
        urls.filter(PhotoPolicy::displayable).distinct().take(SLIDE_LIMIT)

    /** Rotates forward, treating stale or empty state as a fresh first slide. */
    fun nextSlide(count: Int, current: Int): Int =
        if (count <= 1) 0 else (current.coerceIn(0, count - 1) + 1) % count
}
