package family.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HomeSurface = Color(0xFF080D16)

// Draws one titled, bordered panel with an optional text button as title and its content below the title.
@Composable
private fun HomePanel(
    title: String,
    subtitle: String,
    color: Color,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tracks whether focus is anywhere inside this panel, so the border can highlight it.
    var focused by remember { mutableStateOf(false) }
    // hasFocus is true while any child holds focus, so the panel stays highlighted as focus moves
    // between its items. Background and border share one corner radius so the outline follows the
    // fill.
    Column(
        modifier = modifier
            .onFocusChanged { focused = it.hasFocus }
            .focusGroup()
            .background(HomeSurface, RoundedCornerShape(if (compact) 12.dp else 18.dp))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) color else color.copy(alpha = 0.65f),
                shape = RoundedCornerShape(if (compact) 12.dp else 18.dp),
            )
            .padding(if (compact) 6.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 6.dp),
    ) {
        if (onClick != null) {
            // Zero padding keeps the button title aligned with the content below it.
            TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
                Text(title, color = Color.White, fontSize = 19.sp)
            }
        } else {
            Text(title, color = Color.White, fontSize = if (compact) 16.sp else 19.sp, maxLines = 1)
        }
        // A blank subtitle is left out so spacedBy adds no empty gap.
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = color, fontSize = 12.sp)
        }
        content()
    }
}
