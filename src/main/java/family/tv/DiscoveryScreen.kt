/*
 * Shows a searchable, filterable list of catalog channels. Directory entries load once off the
 * main thread and pass through ContentPolicy. A free-text query and three dropdown selectors then
 * narrow them, and the selectors' options come from the allowed channels. Each row can pass its
 * official page address to the caller's open callback, and a spinner shows until loading finishes.
 */
package family.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DiscoveryScreen(open: (String) -> Unit) {
    val context=LocalContext.current
    // produceState starts at null and runs the load on Dispatchers.IO; null stands for "still
    // loading" until the loaded list replaces it.
    val entries by produceState<List<DiscoveryEntry>?>(null) { value=withContext(Dispatchers.IO){loadDiscoveryEntries(context)} }
    var query by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("All") }
    var language by remember { mutableStateOf("All") }
    var category by remember { mutableStateOf("All") }
    Column {
        Text("World catalog · Discovery", style = MaterialTheme.typography.headlineSmall)
        Text("Metadata only. Rights, availability and playback are unverified here. Official sites may require payment or regional access.")
        val loaded=entries
        // return@Column ends the column early while loading, so no search field, selectors or list
        // render before data exists.
        if(loaded==null){CircularProgressIndicator();return@Column}
        // Keyed on the loaded list, so the policy filter runs again only when a new list arrives,
        // not on each keystroke or selector change.
        val channels=remember(loaded){loaded.filter{ContentPolicy.allowed(it.name,it.categories,it.id)}}
        OutlinedTextField(query, onValueChange={query=it}, modifier=Modifier.fillMaxWidth().keyboardWhenFocused(), label={ Text("Search") }, singleLine=true)
        Row {
            // Options are "All" followed by distinct sorted values; for example, countries US, FR,
            // US give All, FR, US.
            Selector("Country", country, listOf("All") + channels.map{it.country}.distinct().sorted(), Modifier.weight(1f)) { country=it }
            Selector("Language", language, listOf("All") + channels.flatMap{it.languages}.distinct().sorted(), Modifier.weight(1f)) { language=it }
            Selector("Category", category, listOf("All") + channels.flatMap{it.categories}.distinct().sorted(), Modifier.weight(1f)) { category=it }
        }
        // The query matches name or country; each selector narrows the list unless set to "All".
        val filtered = remember(channels, query, country, language, category) {
            // Selectors compare exactly, while the query matches substrings ignoring case; for
            // example, query "fr" matches country "FR" and also the name "Africa TV".
            channels.filter { e -> (query.isBlank() || e.name.contains(query, true) || e.country.contains(query, true)) && (country == "All" || e.country == country) && (language == "All" || e.languages.contains(language)) && (category == "All" || e.categories.contains(category)) }
        }
        Text("${filtered.size} / ${channels.size} named channels · source: IPTV-org")
        // Items are keyed by entry id, so ids must be unique, because LazyColumn rejects duplicate
        // keys.
        LazyColumn(Modifier.weight(1f)) { items(filtered, key = { it.id }) { entry -> discoveryItem(entry, open) } }
    }
}

@Composable private fun Selector(label:String, value:String, options:List<String>, modifier:Modifier, choose:(String)->Unit) {
    // Each selector keeps its own expanded flag, so opening one menu leaves the others closed;
    // choosing an option reports it through choose and then closes the menu.
    var expanded by remember{mutableStateOf(false)}
    Box(modifier) {
        OutlinedButton({expanded=true}) { Text("$label: $value") }
        DropdownMenu(expanded, {expanded=false}) { options.forEach{ DropdownMenuItem(text={Text(it)}, onClick={choose(it);expanded=false}) } }
    }
}

/** The directory's entries as discovery metadata: languages split on commas, the official page as website. */
private fun loadDiscoveryEntries(context: android.content.Context): List<DiscoveryEntry> = TvDirectory.load(context).map { entry ->
    DiscoveryEntry(entry.id, entry.name, entry.country, entry.language.split(',').map(String::trim).filter(String::isNotBlank), entry.categories, TvRules.officialDestination(entry).orEmpty())
}

@Composable private fun discoveryItem(entry: DiscoveryEntry, open: (String) -> Unit) = Row {
    Column(Modifier.weight(1f)) {
        Text(entry.name)
        Text("${entry.country} · ${entry.languages.joinToString()} · ${entry.categories.joinToString()}", fontSize = 11.sp)
    }
    // Entries without an official destination carry an empty website, so no button appears for
    // them.
    if (entry.website.isNotBlank()) TextButton({ open(entry.website) }) { Text("Official site") }
}
