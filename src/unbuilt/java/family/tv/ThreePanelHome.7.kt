package family.tv

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val HomeMuted = Color(0xFFADC3E2)

/**
 * A single plain action word with no painted background. When focused, the
 * word turns white, grows in size and gets a white rounded border.
 */
@Composable
private fun HomeBareAction(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
    color: Color,
    height: Dp = 44.dp,
) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged must come before clickable: it reports the focus of the focus target that
    // follows it, which clickable supplies. Placed after clickable, it would never see focus and
    // the word would never change.
    Box(
        modifier = modifier
            .height(height)
            .border(
                if (focused) 3.dp else 0.dp,
                if (focused) Color.White else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's color shows only while unfocused. The fixed box height keeps the line
        // height steady when the text grows from 23 to 29 sp, though the width still follows the
        // text.
        Text(
            text = text,
            color = if (focused) Color.White else color,
            fontSize = if (focused) 29.sp else 23.sp,
        )
    }
}

@Composable
internal fun EmptyHome(message: String) {
    Text(
        text = message,
        modifier = Modifier.padding(8.dp),
        color = HomeMuted,
        fontSize = 12.sp,
    )
}

@Preview
@Composable
private fun ThreePanelHomePreview() {
    MaterialTheme(colorScheme = darkColorScheme()) {
    }
}
