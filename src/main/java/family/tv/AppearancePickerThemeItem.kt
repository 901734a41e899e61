package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 한 테마 행을 그린다.
 */
fun appearancePickerThemeItem(
    items: List<Pair<String, String>>,
    value: RadioAppearance,
    change: (RadioAppearance) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (name, label) = items[index]
    RadioControl(
        label,
        Modifier.fillMaxWidth(),
        value.custom == name,
        contentDescription = "Theme custom $name",
        onClick = remember(change, value, name) { AppearancePickerCustomAction(change, value, name) },
    )
}
