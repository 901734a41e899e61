package family.tv.musicvision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * tag becomes the button's test tag and description its content description.
 */
internal data class CommandSpec(
    val tag: String,
    val label: String,
    val description: String,
    val onClick: () -> Unit
)

internal data class TransportItem(
    val index: Int,
    val label: String,
    val onClick: () -> Unit
)

@Composable
internal fun LayerButton(
    label: String,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    /**
     * The border shows focus first, then selection, so the D-pad cursor stays visible even on the
     * selected layer.
     */
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(StageGlass, RoundedCornerShape(10.dp))
            .border(
                width = 2.dp,
                color = if (focused) StageGold else if (selected) StageCyan else StageOutline,
                shape = RoundedCornerShape(10.dp)
            ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
    ) {
        // One line only, so long labels end in an ellipsis.
        Text(
            text = label,
            color = if (selected) StageCyan else Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun CommandRow(
    specs: List<CommandSpec>,
    onInteract: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Every button reports focus through the same onInteract, so moving focus anywhere in the
        // row counts as an interaction.
        for (spec in specs) {
            StageButton(
                label = spec.label,
                modifier = Modifier
                    .widthIn(max = 148.dp)
                    .height(40.dp)
                    .testTag(spec.tag)
                    .semantics {
                        // Gives accessibility services and tests the longer description in
                        // addition to the short visible label.
                        contentDescription = spec.description
                    },
                onFocus = onInteract,
                onClick = spec.onClick
            )
        }
    }
}

@Composable
private fun TransportRow(
    items: List<TransportItem>,
    onInteraction: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each test tag is built from item.index, so indices should be unique within one row or
        // two buttons share a tag.
        items.forEach { item ->
            StageButton(
                label = item.label,
                modifier = Modifier
                    .widthIn(max = 148.dp)
                    .height(36.dp)
                    .testTag("flow.step.${item.index}"),
                onFocus = onInteraction,
                onClick = item.onClick
            )
        }
    }
}

@Composable
private fun StageButton(
    label: String,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // Local focus state that only colours this button's border.
    var focused by remember { mutableStateOf(false) }
    // Tracks focus for the border highlight and reports each focus gain.
    val onFocusChanged = remember(onFocus) {
        { state: FocusState ->
            focused = state.isFocused
            // Losing focus clears the highlight but does not call onFocus.
            if (state.isFocused) onFocus()
        }
    }
    TextButton(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged(onFocusChanged)
            .background(Color(0xFF101A2B), RoundedCornerShape(8.dp))
            .border(
                width = 2.dp,
                color = if (focused) Color(0xFF7FD3EA) else Color(0xFF243044),
                shape = RoundedCornerShape(8.dp)
            ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        Text(
            text = label,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Draws the text fully transparent at 1sp inside a 1dp box, so viewers never see it, yet it stays
 * in the semantics tree and tests can find it by DIAGNOSTIC_TEXT_TAG.
 */
@Composable
private fun DiagnosticText(text: String) {
    Text(
        text = text,
        color = StageText.copy(alpha = 0f),
        fontSize = 1.sp,
        lineHeight = 1.sp,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
        modifier = Modifier
            .size(1.dp)
            .testTag(DIAGNOSTIC_TEXT_TAG)
    )
}
