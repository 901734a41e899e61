/*
 * Picks the home screen visual from the current media id and player state. Ids starting with "rb:"
 * count as radio. Blank or null ids and the fox preview id never count as user TV or as a resume
 * request.
 */
package family.tv.musicvision

object HomeVisualPolicy {
    const val FOX_ID = "family-home-fox-weather-preview"

    fun frame(
        mediaId: String?,
        radioEngaged: Boolean,
        heldForVideo: Boolean,
        userTv: Boolean
    ): HomeFrame = when {
        // User TV wins over radio or a video hold, and the fox shows otherwise.
        userTv -> HomeFrame.TV
        radioEngaged || heldForVideo -> HomeFrame.MUSIC
        else -> HomeFrame.FOX
    }

    fun userTv(mediaId: String?, engaged: Boolean): Boolean {
        if (!engaged) return false
        if (mediaId.isNullOrBlank() || mediaId == FOX_ID || mediaId.startsWith("rb:")) return false
        return true
    }

    fun radioEngaged(mediaId: String?, engaged: Boolean): Boolean =
        engaged && mediaId?.startsWith("rb:") == true

    fun resumeRequested(mediaId: String?, playWhenReady: Boolean, radio: Boolean): Boolean {
        if (!playWhenReady || radio) return false
        if (mediaId.isNullOrBlank() || mediaId == FOX_ID || mediaId.startsWith("rb:")) return false
        return true
    }

    fun allowsAutomaticPreview(page: String): Boolean = page == "home"
}
