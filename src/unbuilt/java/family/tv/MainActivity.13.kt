package family.tv

import androidx.activity.ComponentActivity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException

class MainActivity : ComponentActivity() {
    private fun guidePaneFlag419(state: MutableState<Boolean>): Boolean = state.value
private fun guidePaneSetFlag420(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun guidePaneFlag422(state: MutableState<Boolean>): Boolean = state.value
private fun guidePaneSetFlag423(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun guidePaneFlag454(state: MutableState<Boolean>): Boolean = state.value
internal fun guidePaneSetFlag455(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun guidePaneFlag473(state: MutableState<Boolean>): Boolean = state.value
internal fun guidePaneSetFlag474(state: MutableState<Boolean>, z: Boolean) { state.value = z }

    /**
     * Both dismissal paths close the dialog by passing null to setScheduleFor.
     */
    @Composable
    private fun ScheduleDialog(channel: Channel) {
        // Without a remember key, the first channel passed is kept for as long as the dialog stays
        // composed, even if a different channel is passed later.
        val selected = remember { mutableStateOf(channel) }
        // Today's date as an ISO yyyy-MM-dd string, the format LocalDate.parse accepts by default.
        val date = remember { mutableStateOf(LocalDate.now().toString()) }
        // The HH:mm defaults parse as ISO local times, so the untouched form passes validation.
        val start = remember { mutableStateOf("21:00") }
        val end = remember { mutableStateOf("23:00") }
        val error = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { setScheduleFor(null) },
            confirmButton = {
                TextButton(onClick = {
                    // Checks the entered date and times; a parse failure is shown below the fields.
                    try {
                        // The parsed values are discarded; these calls only validate the input,
                        // and the first failure stops the rest.
                        LocalDate.parse(scheduleDialogDate489(date))
                        LocalTime.parse(scheduleDialogText492(start))
                        LocalTime.parse(scheduleDialogText495(end))
                        // Clears a message left by an earlier failed attempt. Confirming never
                        // closes the dialog.
                        error.value = ""
                    } catch (e: DateTimeParseException) {
                        // A null message becomes an empty string, which shows no text.
                        error.value = e.message ?: ""
                    }
                }) { Text("Schedule") }
            },
            dismissButton = { TextButton(onClick = { setScheduleFor(null) }) { Text("Close") } },
            title = { Text("Schedule recording") },
            text = {
                Column {
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // The check mark compares by id, so the mark follows the chosen channel
                        // even if its instance differs from the one in the list.
                        getChannels().forEach { ch -> Action(if (scheduleDialogChannel486(selected).id == ch.id) "✓ ${ch.name}" else ch.name) { scheduleDialogSetChannel487(selected, ch) } }
                    }
                    OutlinedTextField(value = scheduleDialogDate489(date), onValueChange = { scheduleDialogSetText490(date, it) }, label = { Text("Local date yyyy-MM-dd") }, modifier = Modifier.fillMaxWidth().keyboardWhenFocused())
                    OutlinedTextField(value = scheduleDialogText492(start), onValueChange = { scheduleDialogSetText493(start, it) }, label = { Text("Start local time") }, modifier = Modifier.fillMaxWidth().keyboardWhenFocused())
                    OutlinedTextField(value = scheduleDialogText495(end), onValueChange = { scheduleDialogSetText496(end, it) }, label = { Text("End local time") }, modifier = Modifier.fillMaxWidth().keyboardWhenFocused())
                    Text("Timezone: ${ZoneId.systemDefault()}\nNo authorized recorder. Schedule will be permission-blocked.")
                    Text(scheduleDialogError498(error), color = Color(0xffffcc80))
                }
            }
        )
    }
internal fun scheduleDialogChannel486(state: MutableState<Channel>): Channel = state.value
internal fun scheduleDialogDate489(state: MutableState<String>): String = state.value
internal fun scheduleDialogText492(state: MutableState<String>): String = state.value
internal fun scheduleDialogText495(state: MutableState<String>): String = state.value
private fun scheduleDialogError498(state: MutableState<String>): String = state.value
}
