/*
 * Shows a dialog with the current caption preference and lets the user either turn captions off or
 * turn them on for one listed track. Each choice goes out through pick as a new CaptionPreference.
 * The OK button and an outside dismissal both call dismiss.
 */
package family.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * TV captions picker: turns captions off or picks one of the offered tracks.
 */
@Composable
fun CaptionPicker(
    options: List<CaptionOption>,
    preference: CaptionPreference,
    pick: (CaptionPreference) -> Unit,
    dismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss) { Text("OK") } },
        title = { Text("CC Options") },
        text = {
            Column {
                Text("Preferred: ${preference.language} · ${if (preference.enabled) "ON" else "OFF"}")
                // The off action copies the preference, so the language is kept and only enabled
                // becomes false. remember is keyed on pick and preference, so the lambda is
                // rebuilt when either changes.
                OutlinedButton(
                    onClick = remember(pick, preference) {
                        { pick(preference.copy(enabled = false)) }
                    },
                ) { Text("Turn CC off") }
                // With an empty list, only the off button and this notice are shown.
                if (options.isEmpty()) {
                    Text("CC Not Available. This source currently offers no supported caption tracks.")
                } else {
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        // Options that share the same language and label pair show once, and
                        // distinctBy keeps the first in list order.
                        items(options.distinctBy { it.language to it.label }) { option ->
                            OutlinedButton(
                                onClick = remember(pick, option) {
                                    { pick(CaptionPreference(true, option.language)) }
                                },
                            ) {
                                // A row is marked only when its option is selected and captions
                                // are enabled, so no row is marked while captions are off.
                                val mark = if (option.selected && preference.enabled) "✓ " else ""
                                Text("$mark${option.label} (${option.language})")
                            }
                        }
                    }
                }
            }
        },
    )
}
