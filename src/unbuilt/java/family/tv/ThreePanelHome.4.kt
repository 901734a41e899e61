package family.tv

import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val HomeCyan = Color(0xFF32DDF0)

// Radio control drawn as a stop square, pause bars or play triangle; turns white while focused.
@Composable
private fun HomeRadioIconAction(
    isPlaying: Boolean,
    showStop: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    tint: Color,
    height: Dp = 44.dp
) {
    // Focus is tracked on the clickable Box, so the whole control's focus recolours the icon.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .height(height)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(23.dp)) {
            val color = if (focused) Color.White else tint
            // Stop takes precedence over isPlaying when both are set.
            if (showStop) {
                // Centred square: 0.22 + 0.56 + 0.22 = 1 on each axis.
                drawRect(
                    color,
                    topLeft = Offset(size.width * 0.22f, size.height * 0.22f),
                    size = Size(size.width * 0.56f, size.height * 0.56f)
                )
            } else if (isPlaying) {
                // Two pause bars, each 0.23 of the width (about 5.3dp on the 23dp canvas). The
                // bars are 0.18 apart, and the pair is mirrored around the centre.
                drawRect(
                    color,
                    topLeft = Offset(size.width * 0.18f, size.height * 0.13f),
                    size = Size(size.width * 0.23f, size.height * 0.74f)
                )
                drawRect(
                    color,
                    topLeft = Offset(size.width * 0.59f, size.height * 0.13f),
                    size = Size(size.width * 0.23f, size.height * 0.74f)
                )
            } else {
                // Play triangle spans x 0.23 to 0.83, with its tip at mid-height. The top and
                // bottom points are equally spaced from 0.5.
                val path = Path()
                path.moveTo(size.width * 0.23f, size.height * 0.12f)
                path.lineTo(size.width * 0.83f, size.height * 0.5f)
                path.lineTo(size.width * 0.23f, size.height * 0.88f)
                path.close()
                drawPath(path, color)
            }
        }
    }
}

/**
 * Compact mode shows a placeholder instead of a floating label and lowers the minimum height from
 * 48dp to 44dp.
 */
@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier,
    compact: Boolean = false,
    onSearch: () -> Unit = {}
) {
    // The IME Search action below calls the same onSearch as the hardware keys above.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.testTag("home-search").keyboardWhenFocused().heightIn(min = if (compact) 44.dp else 48.dp).onPreviewKeyEvent { event ->
            val isSubmitKey = event.key == Key.Enter ||
                event.key == Key.NumPadEnter ||
                event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_SEARCH
            // Fires only on the first KeyDown, so holding a submit key does not repeat the search.
            // Returning true consumes the event before the field sees it. KeyUp and other keys
            // pass through. Both Compose keys and native key codes are checked, so the search key
            // on a remote also submits.
            if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0 && isSubmitKey) {
                onSearch()
                true
            } else {
                false
            }
        },
        label = if (compact) null else {{ Text("Search") }},
        placeholder = if (compact) {{ Text("Search Movies & TV") }} else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = HomeCyan,
            unfocusedBorderColor = Color(0xFF455E8E)
        )
    )
}
