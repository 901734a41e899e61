/*
 * Renders one row of a lazy list of song plays as a focusable column with artist and title above a
 * local time and station name. Each row keeps its own focus flag in Compose state, which a focus
 * listener built from the list scope and state updates and which switches a light border on and
 * off.
 */
package family.tv.musicvision

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.time.ZoneId

internal class SongPlayItemContent(
    private val items: List<SongPlay>,
    private val listScope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val play = items[index]
        // The time is shifted to the device's zone so the stamp matches the local clock.
        val time = play.playedAt.atZone(ZoneId.systemDefault())
        // Zero-padded 24-hour time, e.g. hour 9 and minute 5 give "09:05".
        val stamp = "%02d:%02d".format(time.hour, time.minute)
        // Keyed on the play id, so a slot that shows a different play starts unfocused.
        val focused = remember(play.id) { mutableStateOf(false) }
        // Rebuilt when any key changes, so the listener holds the row's current index.
        val focusChange = remember(focused, listScope, listState, index) {
            RowFocusListener(listScope, focused, listState, index)
        }
        Column(
            modifier = Modifier
                .focusable()
                .padding(vertical = 2.dp)
                .onFocusChanged(focusChange)
                .border(1.dp, if (focused.value) Color(0xFF8FD3FF) else Color.Transparent),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "${play.artist} — ${play.title}",
                color = Color(0xFFE8F2F0),
                fontSize = 13.sp,
            )
            Text(
                "$stamp · ${play.stationName}",
                color = Color(0xFF8A9AAB),
                fontSize = 11.sp,
            )
        }
    }
}
