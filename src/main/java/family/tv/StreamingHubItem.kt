/*
 * Builds one card per streaming entry in a lazy list, and the card's content depends mostly on the
 * shared `installed` map. A missing value means the install check is still running; true brings
 * the real app icon plus website and remove buttons; false offers a store button when one exists.
 * Favorites, order, mode and status text come in as `MutableState` holders owned by the caller, so
 * changes to them recompose the cards. Every action that leaves the app calls `onLeave` first,
 * then writes the resulting text into `message`.
 */
package family.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

// One card per streaming entry: icon, name, favorite toggle, status, app actions and reorder buttons.
internal fun LazyListScope.streamingHubItems(
    items: List<TvEntry>,
    context: Context,
    prefs: SharedPreferences,
    launcher: ProviderLauncher,
    entries: List<TvEntry>,
    mine: MutableState<Boolean>,
    installed: MutableState<Map<String, Boolean>>,
    onLeave: () -> Unit,
    message: MutableState<String>,
    order: MutableState<List<String>>,
    favoriteIds: MutableState<Set<String>>,
) {
    // Keying by id ties each card's remembered icon to its entry across reorders; ids must be
    // unique, because lazy lists throw on duplicate keys.
    items(items, key = { it.id }) { entry ->
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF142235))
                .padding(8.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The real app icon is only loaded once the app is known to be installed.
                val icon = remember(entry.id, installed.value[entry.id]) {
                    // Only true loads an icon; null (still checking) and false both skip the
                    // package manager, and the remember keys rerun this once the status changes.
                    if (installed.value[entry.id] == true) {
                        // `getApplicationIcon` throws when the package is missing, so
                        // `runCatching` turns that into null and the card falls back to the logo.
                        runCatching {
                            // A null launch intent or component stops the chain and yields null;
                            // the 48×48 pixel bitmap is drawn at 40dp.
                            launcher.launchIntent(entry)?.component?.packageName
                                ?.let { packageName ->
                                    context.packageManager.getApplicationIcon(packageName)
                                        .toBitmap(48, 48)
                                        .asImageBitmap()
                                }
                        }.getOrNull()
                    } else {
                        null
                    }
                }
                if (icon != null) {
                    Image(
                        icon,
                        entry.name,
                        Modifier.size(40.dp)
                    )
                } else {
                    TvChannelLogo(entry.logo, entry.name)
                }
                // Weight 1 gives the name the remaining width, which pushes the favorite button to
                // the row's end.
                Text(
                    entry.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                TextButton(
                    FavoriteToggle(entry, prefs, favoriteIds),
                    modifier = Modifier.semantics {
                        FavoriteDescription(entry)(this)
                        // Read during composition, so it follows `favoriteIds` when the set
                        // changes.
                        stateDescription = if (entry.id in favoriteIds.value) "Favorite" else "Not favorite"
                    }
                ) { FavoriteIcon(entry, favoriteIds)(this) }
            }
            Text(
                TvRules.subscriptionLabel(entry),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                when (installed.value[entry.id]) {
                    true -> "App installed"
                    // With no known packages, the provider is reached only through its website.
                    false ->
                        if (launcher.packages(entry).isEmpty()) {
                            "Official website"
                        } else {
                            "Compatible app not detected"
                        }

                    null -> "Checking app…"
                },
                style = MaterialTheme.typography.bodySmall
            )
            Row {
                TextButton(OpenAction(onLeave, launcher, entry, message)) { OpenLabel(entry, installed)(this) }
                // Also shown while the status is still null, but only if a store URL exists.
                if (installed.value[entry.id] != true && launcher.storeUrl(entry) != null) {
                    TextButton({
                        openStore(entry, onLeave, launcher, message)
                    }) { Text("Install app") }
                }
                // Website and remove appear only for a confirmed install.
                if (installed.value[entry.id] == true) {
                    // Open starts the installed app, so the provider's site gets its own button.
                    TextButton(OpenWebAction(onLeave, launcher, entry, message)) { Text("Website") }
                    TextButton({
                        removeApp(entry, onLeave, launcher, message)
                    }) { Text("Remove app") }
                }
            }
            // Reordering is offered only in the personal list mode.
            if (mine.value) {
                Row {
                    // Both moves get the full `entries` list, not just the displayed `items`.
                    TextButton(MoveUpAction(entries, entry, prefs, order, favoriteIds), modifier = Modifier.semantics(properties = MoveUpDescription(entry))) { Text("Move up") }
                    TextButton(MoveDownAction(entries, entry, prefs, order, favoriteIds), modifier = Modifier.semantics(properties = MoveDownDescription(entry))) { Text("Move down") }
                }
            }
        }
    }
}

// The store page of the provider's app.
private fun openStore(entry: TvEntry, onLeave: () -> Unit, launcher: ProviderLauncher, message: MutableState<String>) {
    // Called before `launcher.open`, whose returned text replaces the status message.
    onLeave()
    message.value = launcher.open(entry, install = true)
}

// Asks the system to uninstall the provider's app.
private fun removeApp(entry: TvEntry, onLeave: () -> Unit, launcher: ProviderLauncher, message: MutableState<String>) {
    // Without a package name, nothing happens: `onLeave` is not called and the message stays
    // unchanged.
    val pkg = launcher.launchIntent(entry)?.component?.packageName ?: return
    onLeave()
    // `FLAG_ACTIVITY_NEW_TASK` lets the start succeed even when `launcher.context` is not an
    // Activity.
    val remove = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A successful start clears the message; any exception shows the fallback text instead.
    message.value = if (runCatching { launcher.context.startActivity(remove) }.isSuccess) "" else "This device cannot remove this app."
}
