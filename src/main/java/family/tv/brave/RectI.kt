package family.tv.brave

// Integer rectangle; right and bottom edges are exclusive.
data class RectI(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    fun contains(x: Int, y: Int): Boolean = x in left until right && y in top until bottom
    /**
     * Integer division rounds toward zero, so left 0, right 5 gives 2.
     */
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2
}
