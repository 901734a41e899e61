/*
 * Renders the collector, sync and storage status rows of a lazy list item from a shared dashboard
 * state. It only reads the two states passed in. Compose redraws this block when either value
 * changes. Every field falls back to a fixed text or zero while the dashboard is null, so the rows
 * look the same before and after the first load.
 */
package family.tv.musicvision

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CollectorStatus(
    loadingState: MutableState<Boolean>,
    dashState: MutableState<MusicVisionDash?>
) {
    // Progress bar only while the first dashboard is still loading
    if (loadingState.value && dashState.value == null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    val dash = dashState.value
    Text(
        "Collector status",
        color = Color.White,
        fontSize = 16.sp
    )
    Text(
        dash?.collectorLine ?: "Collector is waiting. It starts when Family Radio plays. Station metadata only.",
        color = Color(0xFFE8F2F0),
        fontSize = 13.sp
    )
    Text(
        dash?.deviceLine ?: "Dispositivo",
        color = Color(0xFF9BB0C3),
        fontSize = 12.sp
    )
    val summary = dash?.summary
    Text(
        "Identified today: ${summary?.plays ?: 0} · Unique today: ${summary?.uniqueSongs ?: 0}",
        color = Color(0xFFE8F2F0),
        fontSize = 14.sp
    )
    Text(
        "Unique songs: ${dash?.catalogCount ?: 0}",
        color = Color(0xFF9BB0C3),
        fontSize = 13.sp
    )
    Text(
        "History: ${dash?.historyCount ?: 0} records",
        color = Color(0xFF9BB0C3),
        fontSize = 13.sp
    )
    // Shows at most eight top songs, and each entry is split into song and count, so a song played
    // twice reads as "2×  song".
    summary?.topSongs?.take(8)?.forEach { (song, count) ->
        Text(
            "${count}×  ${song}",
            color = Color(0xFFCFD8E3),
            fontSize = 13.sp
        )
    }
    Text(
        "Sync",
        color = Color.White,
        fontSize = 16.sp
    )
    Text(
        dash?.syncLine ?: "Sync is off. Records stay on this device until a proven encrypted family channel exists.",
        color = Color(0xFF9BB0C3),
        fontSize = 13.sp
    )
    Text(
        "External storage",
        color = Color.White,
        fontSize = 16.sp
    )
    val storage = dash?.storage
    // The label is shown first only when it is not blank: label "USB" with message "ready" shows
    // "USB · ready", while a blank label leaves the message alone.
    Text(
        storage?.label?.takeUnless { it.isBlank() }?.let { "$it · ${storage.message}" }
            ?: storage?.message
            ?: "No folder selected.",
        color = Color(0xFF9BB0C3),
        fontSize = 13.sp
    )
    // Without a dashboard, the recognition policy's message for the false case is shown.
    Text(
        dash?.recognitionLine ?: AcousticRecognitionPolicy.statusMessage(false),
        color = Color(0xFF9BB0C3),
        fontSize = 13.sp
    )
    Text(
        "Authorized local videos: ${dash?.localVideoCount ?: 0}",
        color = Color(0xFF9BB0C3),
        fontSize = 12.sp
    )
}
