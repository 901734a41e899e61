/*
 * Builds a lazy-list row with a small "Style" caption and two equal-width radio controls. Each
 * control reports its layout string through selectLayout. The row never changes value itself, so
 * the selection only moves once the caller supplies a new value.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 레이아웃 선택 행.
 */
internal fun appearancePickerLayoutItem(
    value: RadioAppearance,
    selectLayout: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        "Style",
        fontSize = 12.sp,
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selected for any layout other than exactly "MODERN", so "CLASSIC" and an unrecognized
        // string both mark Classic.
        RadioControl(
            "Classic",
            Modifier.weight(1f),
            value.layout != "MODERN",
            onClick = { selectLayout("CLASSIC") },
        )
        RadioControl(
            "Modern",
            Modifier.weight(1f),
            value.layout == "MODERN",
            onClick = { selectLayout("MODERN") },
        )
    }
}
