package family.tv

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    private var tvEntries: List<TvEntry> = emptyList()

    @Composable
    private fun GuidePane(modifier: Modifier) {
        // Plain remember, so open menus close again after a configuration change.
        var genresOpen by remember { mutableStateOf(false) }
        var moreOpen by remember { mutableStateOf(false) }
        // Filtered once per composition, so the empty check and the row keys read the same list.
        val list = filtered()
        Column(modifier = modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
            Box(Modifier.fillMaxWidth()) {
                // Genre picker: one tap to switch what the guide lists.
                Box(Modifier.fillMaxWidth()) {
                    FilledTonalButton(
                        onClick = { genresOpen = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color(0xFF101010),
                            contentColor = Color.White,
                        )
                    ) { Text(TvRules.categoryLabel(tvCategory) + "  ▾") }
                    DropdownMenu(expanded = genresOpen, onDismissRequest = { genresOpen = false }) {
                        TvRules.categories.filter { category ->
                            category in listOf("TODOS", "FAVORITOS", "STREAMING") ||
                                channels.any { TvRules.category(it.country, it.group.split(",").map(String::trim), category, language = it.language) }
                        }.forEach { category ->
                            DropdownMenuItem(
                                text = { Text(category) },
                                onClick = { tvCategory = category; this@MainActivity.category = "All"; genresOpen = false
                                    if (category == "STREAMING") { tvCategory = "TODOS"; page = "streaming" } }
                            )
                        }
                    }
                }
                // Drawn after the full-width genre button, so these 48dp buttons sit on top of its
                // two ends.
                TextButton({ filterDialog = true }, Modifier.align(Alignment.CenterStart).size(48.dp).semantics { contentDescription = "Search / Filters" }) { Text("Search") }
                Box(Modifier.align(Alignment.CenterEnd)) {
                    TextButton({ moreOpen = true }, Modifier.size(48.dp).semantics { contentDescription = "More" }) { Text("More") }
                    DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                        DropdownMenuItem(text = { Text("Catalog") }, onClick = { moreOpen = false; page = "catalog" })
                        DropdownMenuItem(text = { Text("Official guide") }, onClick = { moreOpen = false; officialGuide = !officialGuide })
                        DropdownMenuItem(text = { Text("Captions") }, onClick = { moreOpen = false; captionDialog = true })
                        DropdownMenuItem(text = { Text("Audio") }, onClick = { moreOpen = false; showAudio() })
                        // Does nothing beyond closing the menu when no channel is selected.
                        DropdownMenuItem(text = { Text("Fullscreen") }, onClick = { moreOpen = false; selected?.let { enterFullscreen() } })
                    }
                }
            }
            // Active external source, with retry and source picker.
            tvEntries.firstOrNull { it.id == externalGuideId }?.let { entry ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Shown only while externalGuideId matches an entry; with no match the row is
                    // left out.
                    Text(
                        "${entry.name} · External",
                        modifier = Modifier.weight(1f),
                        color = Mint,
                        fontSize = 11.sp,
                    )
                    // Reopens the same entry and starts playback at once.
                    TextButton({ openExternalChannel(entry, autoplay = true) }, Modifier.semantics { contentDescription = "Try another source" }) { Text("Try another source") }
                    TextButton({ routeSourcesOpen = true }) { Text("Sources") }
                }
            }
            // The notice is told whether any programs are already loaded.
            if (epgError.isNotBlank()) {
                Text(
                    EpgGuide.importNotice(epgError, programs.isNotEmpty()),
                    color = Color(0xFFFFCC80), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
            if (list.isEmpty()) {
                Text("No channels match these filters.", color = Color.LightGray, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                // Clears every filter, including language, so the guide shows all channels again.
                MiniAction("Reset filters") { tvCategory = "TODOS"; query = ""; category = "All"; country = "All"; region = "All"; onlyFavorites = false; onlyRecent = false; chooseLanguage("all") }
            } else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Keys are channel ids, so ids in the filtered list must be unique; Compose
                // rejects duplicate lazy-list keys.
                items(list.size, key = { list[it].id }) { index -> ChannelRow(list[index], this@MainActivity) }
            }
        }
    }

}
