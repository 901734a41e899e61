package family.tv.brave

/** Checks a node's action ids for [CENTER] and gates sending it. */
internal object BraveDpad {
    const val CENTER = 20

    fun listed(actionIds: Collection<Int>): Boolean = CENTER in actionIds

    /** Only a fully proven current node may receive the center action. */
    fun gate(read: BraveFocus): BraveFocusGate = when {
        // A wrong node outranks lost focus, which outranks missing input focus. Accessibility
        // focus is not consulted.
        !read.sameVideo || !read.unmutePresent -> BraveFocusGate.WRONG_NODE
        !read.refreshOk -> BraveFocusGate.FOCUS_LOST
        !read.inputFocused -> BraveFocusGate.HOLD
        else -> BraveFocusGate.SEND
    }
}
