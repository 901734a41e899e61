/*
 * Applies MousePointer's keyboard rule to focus changes, showing the software keyboard on focus
 * when a controller exists.
 */
@file:JvmName("MousePointerKt")

package family.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

// Shows the software keyboard when the modified element gains focus.
@Composable
fun Modifier.keyboardWhenFocused(): Modifier {
    // Read here because the focus callback runs outside composition and cannot read composition
    // locals.
    val keyboard = LocalSoftwareKeyboardController.current
    return onFocusChanged { state ->
        if (MousePointer.requestsKeyboard(state.isFocused) && keyboard != null) keyboard.show()
    }
}
