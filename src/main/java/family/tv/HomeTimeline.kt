/*
 * Draws a TV program guide: a fixed column of channel buttons beside a horizontally scrolling grid
 * covering three hours from the top of the current hour. Each channel's grid row keeps the
 * programs matched through EpgGuide.lookupId that overlap the window. The row is cut at every
 * program boundary, and each piece is drawn as a box sized at 220 dp per hour. Tapping a button
 * calls onTune, and the button whose id equals selectedId gets a thicker accent border.
 */
package family.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

private val GuideBackground = Color(0xFF142235)
private val GuideAccent = Color(0xFF70E0C4)
private val GuideText = Color(0xFFE6EDF6)

@Composable
fun HomeTimeline(
    channels: List<Channel>,
    programs: List<Program>,
    now: Instant,
    selectedId: String?,
    channelNumber: (Channel) -> Int,
    onTune: (Channel) -> Unit,
    epgIdMap: Map<String, String> = emptyMap(),
) {
    // Truncating to the hour aligns the grid with the hour labels; for example, now at 14:37 gives
    // a window from 14:00 to 17:00.
    val windowStart = now.truncatedTo(ChronoUnit.HOURS)
    val windowEnd = windowStart.plus(3, ChronoUnit.HOURS)
    // The zone is used only to format labels; all window and program comparisons are done on
    // Instants.
    val zone = ZoneId.systemDefault()
    val hourFormat = DateTimeFormatter.ofPattern("h:mm a")
    Column(Modifier.fillMaxWidth().background(GuideBackground).padding(5.dp)) {
        Text("Program guide", color = GuideText, fontSize = 15.sp)
        Text("AHORA · ${hourFormat.format(now.atZone(zone))}", color = GuideAccent)
        Spacer(Modifier.height(8.dp))
        if (channels.isEmpty()) {
            Text("No channels in this selection.", color = GuideText)
        } else {
            val scroll = rememberScrollState()
            Row {
                // The 30 dp header and 48 dp buttons match the grid's header and row heights, so
                // each button lines up with its channel's row.
                Column(Modifier.width(112.dp)) {
                    Box(Modifier.height(30.dp).fillMaxWidth()) { Text("CANAL", color = GuideAccent) }
                    channels.forEach { channel ->
                        OutlinedButton(
                            onClick = { onTune(channel) }, modifier = Modifier.fillMaxWidth().height(48.dp),
                            border = BorderStroke(if (channel.id==selectedId) 2.dp else 1.dp, if (channel.id==selectedId) GuideAccent else Color(0xFF40536B))
                        ) { Text("${channelNumber(channel)}  ${channel.name}", color = GuideText, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                    }
                }
                Column(Modifier.weight(1f).horizontalScroll(scroll)) {
                    // Three 220 dp hour labels add up to the 660 dp row width used below.
                    Row(Modifier.height(30.dp)) { repeat(3) { index -> Text(hourFormat.format(windowStart.plus(index.toLong(), ChronoUnit.HOURS).atZone(zone)), Modifier.width(220.dp), color = GuideAccent) } }
                    // A program is kept when it overlaps the window, so a show from 13:30 to 14:45
                    // still appears in a 14:00 to 17:00 window.
                    channels.forEach { channel ->
                        val row = programs.filter { it.channelId == EpgGuide.lookupId(channel.id, channel.epgId, epgIdMap) && it.end > windowStart && it.start < windowEnd }.sortedBy { it.start }
                        // Segment boundaries of this channel's programs, clamped to the visible window
                        val edges = (row.flatMap { listOf(it.start, it.end) } + listOf(windowStart, windowEnd)).filter { it >= windowStart && it <= windowEnd }.distinct().sorted()
                        Row(Modifier.width(660.dp).height(48.dp).border(1.dp, Color(0xFF40536B))) {
                            // Edges from the example window, with programs 13:30 to 14:45 and
                            // 15:00 to 16:00, are 14:00, 14:45, 15:00, 16:00 and 17:00. These give
                            // segments of 45, 15, 60 and 60 minutes.
                            edges.zipWithNext().forEach { (start, end) ->
                                val minutes = ChronoUnit.MINUTES.between(start, end).coerceAtLeast(1)
                                // The program running at the segment's start fills the segment; in
                                // the example, the 14:45 to 15:00 gap has none and shows "No
                                // schedule".
                                val program = row.firstOrNull { it.start <= start && it.end > start }
                                // Width scales at 220 dp per 60 minutes, so a 45-minute segment is
                                // 165 dp wide.
                                Box(Modifier.width((minutes * 220f / 60f).dp).fillMaxHeight().padding(2.dp).background(Color(0xFF233B55)).padding(3.dp)) { Text(program?.title ?: "No schedule", color = GuideText, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                            }
                        }
                    }
                }
            }
        }
    }
}
