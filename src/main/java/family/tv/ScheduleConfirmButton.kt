/*
 * Save button for the recording schedule form. It parses the date and times from text state and
 * builds the recording in the system time zone. On success it adds the recording, saves the list,
 * closes the schedule target and opens the dvr page. Any parse or rule failure is caught, and its
 * message goes into the error state.
 */
package family.tv

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@Composable
internal fun ScheduleConfirmButton(
    activity: MainActivity,
    channel: MutableState<Channel>,
    date: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    error: MutableState<String>,
) {
    TextButton(
        onClick = {
            runCatching {
                val parsedDate = LocalDate.parse(date.value)
                val parsedStart = LocalTime.parse(start.value)
                val parsedEnd = LocalTime.parse(end.value)
                val zone = ZoneId.systemDefault()
                val recording = Rules.schedule(channel.value, parsedDate, parsedStart, parsedEnd, zone)
                // A start time equal to now or earlier fails, and the require text becomes the
                // shown error.
                require(recording.start.isAfter(Instant.now())) { "Choose a future start time" }
                activity.recordings = activity.recordings + recording
                // Saves the full updated list, not only the new entry.
                activity.store.saveRecordings(activity.recordings)
                activity.scheduleFor = null
                activity.page = "dvr"
            }.onFailure { error.value = it.message ?: "Invalid date/time" }
        },
    ) { Text("Save scheduled recording") }
}
