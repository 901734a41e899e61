/*
 * Shows a searchable TV and streaming catalog. The screen keeps its filter state in remembered
 * variables. Section buttons, the category menu and the CatalogSelector dropdowns write that
 * state. The list filter reads it again on every recomposition and draws the matching entries in a
 * lazy column. The health callback supplies each entry's status, which TvRules.route turns into a
 * route that decides the direct or pending section. Play, favorite and official actions go
 * straight to the caller's callbacks through TvCatalogEntry.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun TvCatalogScreen(entries: List<TvEntry>, favorites: Set<String>, health: (String) -> String, onPlay: (Channel) -> Unit, onFavorite: (String) -> Unit, onOfficial: (String) -> Unit, onDiscovery: () -> Unit, initialSection: String = "EN FAMILY TV", favoritesOnly: Boolean = false) {
    // The section is remembered against initialSection and favoritesOnly, so a change to either
    // resets it to initialSection. The query has no key, so it survives such changes.
    var query by remember { mutableStateOf("") }; var section by remember(initialSection, favoritesOnly) { mutableStateOf(initialSection) }
    var category by remember(favoritesOnly) { mutableStateOf(if (favoritesOnly) "FAVORITOS" else "TODOS") }
    var country by remember { mutableStateOf("All") }
    var language by remember { mutableStateOf("All") }; var region by remember { mutableStateOf("All") }
    var categories by remember { mutableStateOf(false) }
    // The filter runs again on every recomposition and calls health once per entry. An entry is
    // kept only when every condition below holds.
    val results = entries.filter { entry ->
        val status = health(entry.id); val route = TvRules.route(entry, status)
        // Official providers open outside the app; every other entry belongs to the direct or pending section.
        val official = entry.playback == TvPlayback.EXTERNAL_APP || entry.playback == TvPlayback.SUBSCRIPTION || entry.playback == TvPlayback.OFFICIAL_EMBED
        // "EN FAMILY TV" keeps entries whose route is "DIRECT". "OFICIALES" keeps official
        // playback types whatever their route. Any other section keeps the rest. For example, a
        // route of "BROKEN" with ordinary playback lands in the pending section.
        val sectionOk = if (section == "EN FAMILY TV") route == "DIRECT" else if (section == "OFICIALES") official else route != "DIRECT" && !official
        // Languages are split on commas and trimmed, so an entry with "es, en" matches "en"
        // exactly but not "EN". The name search is a case-insensitive substring match, and an
        // empty query matches every name.
        sectionOk && ContentPolicy.allowed(entry.name, entry.categories, entry.id) && (country == "All" || entry.country == country) && (language == "All" || entry.language.split(',').map { it.trim() }.any { it == language }) && (region == "All" || Rules.region(entry.country) == region) && entry.name.contains(query, ignoreCase = true) && TvRules.category(entry.country, entry.categories, category, entry.id in favorites, official, entry.language)
    }
    Column(Modifier.fillMaxSize()) {
        Text("TV and streaming", color = Color(0xFF70E0C4), fontSize = 21.sp)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().keyboardWhenFocused(),
            label = { Text("Search channel, streaming, country, language, category, or status") }, singleLine = true)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf("EN FAMILY TV" to "In Family TV", "OFICIALES" to "Official", "PENDIENTES" to "Pending").forEach { (key, label) ->
                TextButton({ section = key; category = "TODOS" }, Modifier.weight(1f)) {
                    Text(label, fontSize = 10.sp, color = if (section == key) Color(0xFF70E0C4) else Color.LightGray)
                }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Box(Modifier.weight(1f)) {
                TextButton({ categories = true }) { Text("Category: ${TvRules.categoryLabel(category)}", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // Picking "STREAMING" also moves the section to "OFICIALES". The other categories
                // leave the section unchanged.
                DropdownMenu(categories, { categories = false }) { TvRules.categories.forEach { key -> DropdownMenuItem({ Text(key) }, { category = key; categories = false; if (key == "STREAMING") section = "OFICIALES" }) } }
            }
            TextButton(onDiscovery) { Text("Discover more TV/streaming") }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // Options come from all entries, not from results, so picking a country never removes
            // the other choices from the menu.
            val countries = listOf("All") + entries.map { it.country }.distinct().sorted()
            CatalogSelector("Country", country, countries, Modifier.weight(1f)) { country = it }
            // Languages are split and trimmed the same way as in the filter, so each listed option
            // can match at least one entry.
            val languages = listOf("All") + entries.flatMap { it.language.split(',').map(String::trim) }.distinct().sorted()
            CatalogSelector("Language", language, languages, Modifier.weight(1f)) { language = it }
            // This list is fixed. The filter compares it with Rules.region(entry.country), so a
            // region that Rules.region never returns shows zero entries.
            CatalogSelector("Region", region, listOf("All", "Puerto Rico", "USA", "Latin America", "Europe", "Asia", "Other"), Modifier.weight(1f)) { region = it }
        }
        // The word "entry" is used only for exactly one result. Zero results read "0 entries",
        // followed by the current section's note.
        Text("${results.size} ${if (results.size == 1) "entry" else "entries"} · ${when (section) { "EN FAMILY TV" -> "Playback verified recently."; "OFICIALES" -> "Opens the provider. It does not play inside Family TV."; else -> "Unverified, restricted, or unavailable." }}", color = Color.LightGray, fontSize = 11.sp)
        LazyColumn(Modifier.weight(1f).semantics { contentDescription = "TV catalog entries" }, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Rows are keyed by id, so ids must be unique within the results, because Compose
            // rejects repeated keys in a lazy list.
            items(results, key = { it.id }) { entry -> TvCatalogEntry(entry, health, onFavorite, favorites, onPlay, onOfficial) }
        }
    }
}

/**
 * Each selector keeps its own open flag. The choose callback runs before the menu closes, and the
 * caller's state update drives the new label.
 */
@Composable private fun CatalogSelector(label: String, value: String, options: List<String>, modifier: Modifier, choose: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        TextButton({ open = true }) { Text("$label: $value", fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        DropdownMenu(open, { open = false }) { options.forEach { option -> DropdownMenuItem({ Text(option) }, { choose(option); open = false }) } }
    }
}

/** One catalog row, drawn by TvCatalogItemContent with the screen's callbacks. */
@Composable private fun LazyItemScope.TvCatalogEntry(entry: TvEntry, health: (String) -> String, onFavorite: (String) -> Unit, favorites: Set<String>, onPlay: (Channel) -> Unit, onOfficial: (String) -> Unit) =
    TvCatalogItemContent(listOf(entry), health, { onFavorite(it.id) }, favorites, { onPlay(it.channel()) }, { onOfficial(it.officialUrl) })(this, 0)
