package family.tv.musicvision

/** One item with its saved playback progress, as shown on the continue-watching row. */
data class ContinueItem(
    val id: String,
    val title: String,
    val durationMs: Long,
    val positionMs: Long,
)
