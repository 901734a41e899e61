package family.tv

// Rules for mouse and touchpad input: hover moves no focus, only the primary button
// activates, and the wheel moves through the list one step at a time.
object MousePointer {
    const val hoverRequestsFocus = false

    fun wheelIsDpad(): Boolean = false

    // Index one step from the first visible item in the wheel's direction, kept inside the list.
    fun wheelIndex(firstVisible: Int, itemCount: Int, scrollY: Float): Int {
        // An empty list yields 0 even though no item exists.
        if (itemCount <= 0) return 0
        val first = firstVisible.coerceIn(0, itemCount - 1)
        if (scrollY == 0f) return first
        val step = if (scrollY > 0f) 1 else -1
        // Clamped at both ends: with 3 items, firstVisible 2 and a downward scroll stay at 2.
        return (first + step).coerceIn(0, itemCount - 1)
    }

    fun primaryActivates(button: Int): Boolean = button == 1

    fun requestsKeyboard(focused: Boolean): Boolean = focused

    fun revealHiddenChrome(alreadyVisible: Boolean): Boolean = !alreadyVisible
}
