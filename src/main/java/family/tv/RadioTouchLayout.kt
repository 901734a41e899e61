package family.tv

import android.content.res.Configuration
import family.tv.musicvision.MusicVisionLayout

/** Touch-specific layout decisions and dimensions. */
object RadioTouchLayout {
    /** Maximum player height on touch devices; TV adapts to the available height instead. */
    const val COMPACT_NOW_DP = 96f

    const val PORTRAIT_VISUAL_DP = 64f

    const val PORTRAIT_EXPANDED_DP = 112f

    /**
     * Any non-TV device is always compact; on TV it is compact only when the width is 1 to 519 dp
     * and the screen is taller than it is wide.
     */
    fun compactTuner(uiMode: Int, widthDp: Int, heightDp: Int): Boolean =
        (widthDp in 1..519 && heightDp > widthDp) || !television(uiMode)

    fun wordNavigation(uiMode: Int): Boolean = !television(uiMode)

    /** Touch screens scroll the station list on its own; TV does not. */
    fun stationListScrollsIndependently(uiMode: Int): Boolean = !television(uiMode)

    /** TV uses the tuner panel height; touch caps the player at [COMPACT_NOW_DP]. */
    fun playerHeightDp(uiMode: Int, areaHeightDp: Float): Float {
        // A negative height is treated as 0, so touch devices never get a negative player height.
        val height = areaHeightDp.coerceAtLeast(0f)
        return if (television(uiMode)) MusicVisionLayout.tunerPanelHeight(height)
        else COMPACT_NOW_DP.coerceAtMost(height)
    }

    /**
     * Only the type bits of the UI mode are compared, so night-mode flags do not change the
     * result.
     */
    fun television(uiMode: Int): Boolean =
        (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
}
