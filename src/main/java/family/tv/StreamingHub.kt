/*
 * Shows a filterable list of streaming providers, keeps a favorites set and a provider order in
 * SharedPreferences, and rechecks which provider apps are installed. StreamingHub reads the stored
 * favorites and order once, builds the visible list through StreamingRules.ordered plus a
 * case-insensitive name filter, and hands the rows to streamingHubItems. reorder rebuilds the
 * stored order so that favorites come first, in their new positions, followed by all other ids.
 */
package family.tv

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StreamingHub(entries: List<TvEntry>, prefs: SharedPreferences, onLeave: () -> Unit) {
    val context = LocalContext.current
    val launcher = remember(context) { ProviderLauncher(context) }
    val favorites = remember {
        // The stored set is copied into a new set, and a missing key falls back to an empty set.
        mutableStateOf(prefs.getStringSet("streaming.favorites", emptySet())?.toSet() ?: emptySet())
    }
    val order = remember {
        // The order is stored as ids joined by '|'. An empty string splits to a single blank
        // element, which the filter drops, so no stored order gives an empty list; "a|b" gives [a,
        // b].
        mutableStateOf(prefs.getString("streaming.order", "")?.split('|')?.filter { it.isNotBlank() }.orEmpty())
    }
    val favoritesOnly = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    // Bumped on every resume so the installed-app check runs again
    val resumeCount = remember { mutableIntStateOf(0) }
    DisposableEffect(context) {
        // If the context is not a ComponentActivity, no observer is added, so the install check
        // reruns only when entries change.
        val activity = context as? ComponentActivity
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCount.intValue += 1
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    val installed = remember { mutableStateOf(emptyMap<String, Boolean>()) }
    // A change to either key cancels the running check and starts a new one, and installedStatus
    // runs on the IO dispatcher.
    LaunchedEffect(entries, resumeCount.intValue) {
        installed.value = withContext(Dispatchers.IO) { installedStatus(entries, launcher) }
    }
    // This is recomputed on every recomposition, and an empty query keeps every entry because
    // contains("") is true.
    val visible = StreamingRules.ordered(entries, order.value, favorites.value, favoritesOnly.value)
        .filter { it.name.contains(query.value, ignoreCase = true) }

    Column(modifier = Modifier.fillMaxSize()) {
        Text("STREAMING", style = MaterialTheme.typography.headlineSmall, color = Color(0xFF70E0C4))
        Text("Official apps and sites · External playback", style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = { favoritesOnly.value = false }) { Text("All providers") }
            TextButton(onClick = { favoritesOnly.value = true }) { Text("★ Favorites") }
        }
        OutlinedTextField(
            query.value, { query.value = it },
            label = { Text("Filter providers") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().keyboardWhenFocused()
        )
        if (status.value.isNotEmpty()) Text(status.value, color = Color(0xFF70E0C4))
        if (visible.isEmpty()) {
            Text(if (favoritesOnly.value) "Add platforms with ★ to organize them here." else "No results.")
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.weight(1f)
        ) {
            // The state holders are passed as they are, so the rows can change favorites, order
            // and status directly.
            streamingHubItems(visible, context, prefs, launcher, entries, favoritesOnly, installed, onLeave, status, order, favorites)
        }
    }
}

/** Moves [entry] to [index] among the favorites and persists the resulting order. */
internal fun reorder(
    entries: List<TvEntry>,
    entry: TvEntry,
    prefs: SharedPreferences,
    order: MutableState<List<String>>,
    favorites: MutableState<Set<String>>,
    index: Int
) {
    // Appending every entry id keeps ids that were never stored, and distinct keeps the first
    // occurrence so stored positions win. For example, order [b] with entries ordered [a, b, c]
    // gives [b, a, c].
    val merged =
        (order.value + StreamingRules.ordered(entries, emptyList(), favorites.value, false).map { it.id })
            .distinct()
    val favoriteOrder = merged.filter { favorites.value.contains(it) }
    // Only favorites are moved, so index counts positions among favorites only.
    val newFavorites = StreamingRules.move(favoriteOrder, entry.id, index)
    val nonFavorites = merged.filterNot { favorites.value.contains(it) }
    order.value = newFavorites + nonFavorites
    // apply commits the new order to memory at once and writes it to disk in the background.
    prefs.edit().putString("streaming.order", order.value.joinToString("|")).apply()
}
