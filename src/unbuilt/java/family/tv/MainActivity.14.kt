package family.tv

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part 14 of the class MainActivity. It holds the epg assignment dialog.
// Members declared in other parts that this part uses:
//   var epgBindings: Map<String, String>
//   var epgAssign: Channel?
class MainActivity : ComponentActivity() {
    private lateinit var store: Store

    /**
     * Both dismissing and Cancel only clear epgAssign, so the typed value is dropped. Save writes
     * through store, rereads epgBindings from it and then clears epgAssign, so the UI shows what
     * the store kept rather than the raw input.
     */
    @Composable private fun EpgAssignDialog(channel: Channel) {
        // Keyed on channel.id, so opening the dialog for another channel reloads the field from
        // that channel's saved binding instead of keeping old text. With no binding, the field
        // starts empty.
        var value by remember(channel.id) { mutableStateOf(epgBindings[channel.id].orEmpty()) }
        AlertDialog(
            onDismissRequest = { epgAssign = null },
            title = { Text("EPG для «${channel.name}»", color = Color.White, fontSize = 20.sp) },
            text = {
                Column {
                    // The hint tells users that saving an empty field resets the binding.
                    Text(
                        "Открой программу передачи в гиде — обычно URL с ?ch= или ?channel=. " +
                            "Можно вставить ссылку на JTV/XMLTV или id канала. Пусто — сброс, будет поиск по названию.",
                        color = MutedText,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it },
                        singleLine = true,
                        label = { Text("Ссылка на передачу в гиде или id канала") },
                        modifier = Modifier.focusRequester(initialFocus)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    store.saveEpgBinding(channel.id, value)
                    epgBindings = store.epgBindings()
                    epgAssign = null
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { epgAssign = null }) { Text("Отмена") } }
        )
    }
}
