/*
 * Holds the fixed tab keys, the bottom-bar entries as key-to-label pairs, and the state used when
 * opening the dial tab.
 */
package family.tv

object TunerNavigation {
    const val HOME = "HOME"
    const val DIAL = "RADIO DIAL"
    const val DISCOVER = "DESCUBRIR"
    const val MINE = "MIS EMISORAS"

    fun home(): String = "home"

    fun bar(): List<Pair<String, String>> = listOf(
        HOME to "Home",
        DIAL to "Player",
        "EXPLORAR" to "Explore",
        DISCOVER to "Discover",
        MINE to "My Stations",
        "FAVORITOS" to "Favorites",
        "MUSICVISION" to "Music",
    )

    data class Dial(val tab: String, val scrollToTop: Boolean, val focusTab: String, val leavesRadio: Boolean)

    const val scrollFocusedStationToTop = false

    /**
     * Opening the dial scrolls to the top, focuses the dial tab itself and stays within radio.
     */
    fun dial(): Dial = Dial(DIAL, scrollToTop = true, focusTab = DIAL, leavesRadio = false)
}
