package family.tv.musicvision

/**
 * A labelled command and the action run when it is clicked.
 */
internal data class CommandSpec(
    val label: String,
    val description: String,
    val tag: String,
    val onClick: () -> Unit,
)
