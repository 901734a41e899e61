package family.tv.musicvision

/** Stored artwork and video lookup result of one song (a song_visuals row). */
data class SongVisual(
    val fingerprint: String,
    val artist: String = "",
    val title: String = "",
    val status: VisualStatus = VisualStatus.PENDING,
    val artUrl: String = "",
    val artSource: String = "",
    val attribution: String = "",
    val imageUrls: List<String> = emptyList(),
    val imageKinds: List<String> = emptyList(),
    val videoUrl: String = "",
    val videoSource: String = "",
    val videoVerified: Boolean = false,
    val videoId: String = "",
    val videoKind: String = "",
    val checkedAtMs: Long = 0L,
    val streamUrl: String = "",
    val streamUrls: List<String> = emptyList(),
    val videoCheckedAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
)
