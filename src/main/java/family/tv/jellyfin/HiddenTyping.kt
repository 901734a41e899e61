package family.tv.jellyfin

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Replaces each typed character with a neutral mask for sensitive fields. */
object HiddenTyping : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(AnnotatedString("".repeat(text.text.length)), OffsetMapping.Identity)
}
