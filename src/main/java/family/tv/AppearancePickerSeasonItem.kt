/*
 * Renders one theme-season row of a lazy list from the key–label pair at index, marking it by
 * whether appearance.season equals the key. The click action is remembered against change,
 * appearance and key, so a new appearance or key builds a fresh action.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class AppearancePickerSeasonItem(
  private val items: List<Pair<String, String>>,
  private val appearance: RadioAppearance,
  private val change: (RadioAppearance) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val (key, label) = items[index]
    RadioControl(
      label,
      Modifier.fillMaxWidth(),
      appearance.season == key,
      contentDescription = "Theme season $key",
      onClick = remember(change, appearance, key) { AppearancePickerSeasonAction(change, appearance, key) },
    )
  }
}
