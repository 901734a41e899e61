/*
 * Chooses the side-by-side layout when the width is at least 720 dp, inclusive.
 */
package family.tv

object DiscoverLayout {
    const val sideBySideMinWidthDp = 720

    fun sideBySide(widthDp: Int): Boolean = widthDp >= sideBySideMinWidthDp
}
