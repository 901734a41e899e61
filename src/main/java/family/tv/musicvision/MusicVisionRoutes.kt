/*
 * Pane titles, plus helpers that turn a search flag or request count into a starting pane; showing
 * the main panel runs the caller's callback.
 */
package family.tv.musicvision

object MusicVisionRoutes {
    const val PANE_MAIN = "MUSICVISION"
    const val PANE_SEARCH = "SEARCH VIDEOS"
    const val PANE_RADIO = "FAMILY RADIO"
    const val PANE_LIVE = "LIVE TV"
    const val PANE_LIBRARY = "MY LIBRARY"

    fun selectedTab(videoSearch: Boolean): String = if (videoSearch) PANE_SEARCH else PANE_MAIN
    fun showMainPanel(closeSearchFlag: () -> Unit) = closeSearchFlag()
    /**
     * Only positive counts start in search: 1 gives true, 0 or -1 false.
     */
    fun startInVideoSearch(requestVideoSearch: Int): Boolean = requestVideoSearch > 0
}
