package family.tv.jellyfin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Tracks whether the strip row holds focus. */
internal fun stripFocusHandler(focusedState: MutableState<Boolean>): (FocusState) -> Unit {
    // isFocused is true only when this row itself holds focus, not a child.
    return { focus -> focusedState.value = focus.isFocused }
}
