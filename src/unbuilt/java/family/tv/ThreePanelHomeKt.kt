package family.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HomeCyan = Color(0xFF32DDF0)
private val HomeMuted = Color(0xFFADC3E2)

// Draws either a compact clickable row (optional leading slot and subtitle) or an
// outlined button; focus changes its border and fill colours.
@Composable
private fun HomeButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    highlighted: Boolean = false,
    subtitle: String = "",
    border: Color = HomeCyan,
    container: Color = Color(0xFF080D16),
    leadingContent: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
    selected: Boolean = false
) {
    // Focus is held per call site, starts unfocused, and is written by onFocusChanged in either
    // layout.
    var focused by remember { mutableStateOf(false) }
    // Focus overrides everything else. Selected and highlighted pick the same colour, so only the
    // border width (2dp against 1dp) tells them apart.
    val actualBorder = when {
        focused -> HomeCyan
        selected -> border
        highlighted -> border
        else -> Color(0xFF1C2430)
    }
    // The caller's container colour shows only in the plain state. Focus, selected and highlighted
    // each replace it with a fixed fill.
    val actualContainer = when {
        focused -> Color(0xFF101820)
        selected -> Color(0xFF080D16)
        highlighted -> Color(0xFF080D16)
        else -> container
    }
    if (compact) {
        // onFocusChanged sits before clickable so it sees the focus of the clickable node.
        // Background goes before border so the border draws on top, and the padding insets only
        // the content.
        Row(
            modifier = modifier
                .height(32.dp)
                .onFocusChanged { focused = it.isFocused }
                .background(actualContainer, RoundedCornerShape(7.dp))
                .border(
                    width = if (focused) 3.dp else if (selected) 2.dp else 1.dp,
                    color = actualBorder,
                    shape = RoundedCornerShape(7.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A null slot adds no child, so spacedBy leaves no leading gap.
            leadingContent?.invoke()
            Column(modifier = Modifier.weight(1f)) {
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                // A blank or whitespace-only subtitle draws nothing, so the single label fits the
                // fixed 32dp row.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = HomeMuted, fontSize = 10.sp)
                }
            }
        }
    } else {
        val shape = RoundedCornerShape(9.dp)
        // heightIn sets only a minimum, so a label with a subtitle can grow the button past 44dp.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 44.dp).onFocusChanged { focused = it.isFocused },
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = actualContainer,
                contentColor = Color.White
            ),
            border = BorderStroke(
                width = if (focused) 3.dp else if (selected) 2.dp else 1.dp,
                color = actualBorder
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = if (compact) 2.dp else 6.dp)
        ) {
            HomeButtonContent(
                text = text,
                subtitle = subtitle,
                compact = compact,
                leadingContent = leadingContent
            )
        }
    }
}

/**
 * Only the compact layout places the leading slot. The other layout shows just the centred label
 * and subtitle.
 */
@Composable
private fun HomeButtonContent(
    text: String,
    subtitle: String,
    compact: Boolean,
    leadingContent: (@Composable () -> Unit)?
) {
    val labelSize = if (compact) 12.sp else 12.sp
    val subtitleSize = if (compact) 10.sp else 10.sp
    if (compact) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            leadingContent?.invoke()
            HomeLabelText(
                text = text,
                subtitle = subtitle,
                labelSize = labelSize,
                subtitleSize = subtitleSize,
                modifier = Modifier.weight(1f)
            )
        }
    } else {
        HomeLabelText(
            text = text,
            subtitle = subtitle,
            labelSize = labelSize,
            subtitleSize = subtitleSize,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Both lines stay single-line and unwrapped, and long text ends in an ellipsis instead of growing
 * the button sideways.
 */
@Composable
private fun HomeLabelText(
    text: String,
    subtitle: String,
    labelSize: TextUnit,
    subtitleSize: TextUnit,
    modifier: Modifier = Modifier
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = text,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            fontSize = labelSize,
            fontWeight = FontWeight.SemiBold
        )
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                color = HomeMuted,
                fontSize = subtitleSize
            )
        }
    }
}
