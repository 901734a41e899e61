package family.tv.musicvision

object CatalogPlayback {
    /**
     * Modes are exact, case-sensitive strings compared against CatalogVideo.playbackMode.
     */
    const val LINK_ONLY = "LINK_ONLY"
    const val LOCAL_FILE = "LOCAL_FILE"

    val videoTypes = listOf(
        "Official",
        "Live",
        "Full Concert",
        "Acoustic/Stripped",
        "Performance",
        "Review",
    )

    /** The source URL of a LOCAL_FILE video, or null for any other playback mode. */
    fun localFileUri(video: CatalogVideo): String? =
        if (video.playbackMode == LOCAL_FILE) video.sourceUrl else null
}
