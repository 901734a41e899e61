package family.tv.musicvision

/** Maps a control to its tuner tab, falling back to the dial. */
object MusicVisionNavigation {
    const val DIAL = "RADIO DIAL"

    /**
     * Matching is exact and case-sensitive; any other control opens the dial.
     */
    fun tunerTab(control: String): String = when (control) {
        "EXPLORAR" -> "EXPLORAR"
        "FAVORITOS" -> "FAVORITOS"
        else -> DIAL
    }
}
