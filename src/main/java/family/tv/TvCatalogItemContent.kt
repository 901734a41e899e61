/*
 * Draws one card in a lazy TV channel list for the entry at the given index, using the colours,
 * labels and callbacks passed in at construction. The entry's id goes through the health lookup to
 * get a status string, and TvRules.route turns the entry and that status into a route string. The
 * route string chooses the status line, whether requirements and regions are shown, and whether
 * Play appears. Favorite, Play and Official taps go back to the caller through the constructor
 * callbacks, and the star shows whether the id is in favorites.
 */
package family.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/* =================== ITEM ================================================== */

class TvCatalogItemContent(
    private val items: List<TvEntry>,
    private val health: (String) -> String,
    private val onFavorite: (TvEntry) -> Unit,
    private val favorites: Set<String>,
    private val onPlay: (TvEntry) -> Unit,
    private val onOfficial: (TvEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
        val entry = items[index]
        val st = health(entry.id)
        // Only the route values "DIRECT" and "OFFICIAL" get their own branches, and any other
        // value falls through to the status-based text.
        val rt = TvRules.route(entry, st)
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF142235))
                .padding(9.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                TvChannelLogo(entry.logo, entry.name)
                // weight(1f) gives the name whatever width the logo and star leave, so a long name
                // is cut with an ellipsis after two lines.
                Text(
                    entry.name,
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The 48 dp minimum keeps the tap target usable, and the semantics label names the
                // channel because the star glyph alone says nothing to a screen reader.
                TextButton(
                    onClick = { onFavorite(entry) },
                    modifier = Modifier
                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                        .semantics { contentDescription = "Favorite ${entry.name}" }
                ) { Text(if (entry.id in favorites) "★" else "☆") }
            }
            Text(
                "${entry.country} · ${entry.language} · ${entry.provider}",
                color = Color.LightGray,
                fontSize = 11.sp
            )
            // The route is checked before the status. A DIRECT entry reads Verified whatever st
            // holds, while any other route with st "UNAVAILABLE" shows the unavailable text.
            Text(
                if (rt == "DIRECT") "Playback in Family TV · Verified"
                else if (rt == "OFFICIAL") TvRules.subscriptionLabel(entry)
                else if (st == "UNAVAILABLE") "Unavailable in the last check"
                else "Playback not verified yet",
                color = Color(0xFF70E0C4),
                fontSize = 11.sp
            )
            // Requirements and regions go on two lines for every route except DIRECT, OFFICIAL
            // included.
            if (rt != "DIRECT")
                Text(
                    "${entry.requirements}\n${entry.regions}",
                    color = Color.LightGray,
                    fontSize = 11.sp
                )
            // A blank value hides the line, while a non-blank value that will not parse still
            // shows it as "No date".
            if (entry.lastVerification.isNotBlank()) {
                // Unparseable timestamps fall back to a placeholder label
                val clock = runCatching {
                    // Parses an ISO-8601 instant, moves it to the device's time zone and prints an
                    // unpadded day, an English short month and 24-hour time.
                    Instant.parse(entry.lastVerification)
                        .atZone(ZoneId.systemDefault())
                        .format(
                            DateTimeFormatter.ofPattern(
                                "d MMM · HH:mm",
                                Locale.US
                            )
                        )
                }.getOrDefault("No date")
                Text(
                    "Last check: $clock",
                    color = Color.Gray,
                    fontSize = 10.sp
                )
            }
            // Both buttons can appear together, or neither can, which leaves the row empty.
            Row(verticalAlignment = Alignment.Top) {
                if (rt == "DIRECT")
                    TextButton(
                        onClick = { onPlay(entry) },
                        content = { Text("Play") }
                    )
                // Official depends only on Rules.safeStream accepting officialUrl, not on the
                // route.
                if (Rules.safeStream(entry.officialUrl))
                    TextButton(
                        onClick = { onOfficial(entry) },
                        content = { Text("Official") }
                    )
            }
        }
    }
}
