/*
 * Renders a one-row Smart DJ strip with an on/off toggle, a configure button and a status label,
 * plus a dialog for picking stations and songs per station. SmartDjStrip reads SmartDjMix.state on
 * each composition and attaches SmartDjEngine when it enters composition. Both the toggle and the
 * dialog's save build a new state with SmartDjMix.configure, install it with SmartDjMix.replace
 * and then call SmartDjEngine.persist, in that order. The dialog edits a private draft and hands
 * it back only through onSave.
 */
package family.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SmartDjStrip(favorites: List<RadioStation>, tuner: List<RadioStation>) {
    val context = LocalContext.current
    // Keyed on Unit, so attach runs when the strip enters composition, not on every recomposition.
    LaunchedEffect(Unit) { SmartDjEngine.attach(context) }
    val state = SmartDjMix.state
    val configOpen = remember { mutableStateOf(false) }
    // If no configured station matches audibleId, this is an empty string, which the label below
    // then leaves out.
    val playing = state.stations.firstOrNull { it.id == state.audibleId }?.name.orEmpty()
    val now = System.currentTimeMillis()
    // The time is read during composition, so the displayed next entry only changes when the strip
    // recomposes.
    val next = SmartDjMix.displayedNext(state, now)
    Row(
        Modifier.fillMaxWidth().testTag("smart-dj"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            Modifier.height(30.dp)
                .clickable {
                    // Only enabled is flipped: the current song count and station list are passed
                    // through unchanged. This local next shadows the outer one.
                    val next = SmartDjMix.configure(state, state.songsPerStation, state.stations, !state.enabled)
                    SmartDjMix.replace(next)
                    SmartDjEngine.persist()
                }
                .padding(horizontal = 6.dp)
                .testTag("smart-dj-toggle"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(if (state.enabled) R.string.smart_dj_on else R.string.smart_dj_off),
                color = Color(0xFF70E0C4),
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        Box(
            Modifier.height(30.dp)
                .clickable { configOpen.value = true }
                .padding(horizontal = 6.dp)
                .testTag("smart-dj-config"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(R.string.smart_dj_configure),
                color = Color(0xFF70E0C4),
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        // Blank parts are dropped before joining: playing "Jazz", no notice and next "Rock" give
        // "Jazz · Next: Rock".
        val label = listOfNotNull(
            playing.ifBlank { null },
            state.notice.ifBlank { null },
            next?.let { "Next: $it" }
        ).joinToString(" · ")
        // When every part is blank, no status text is shown at all.
        if (label.isNotBlank()) {
            Text(
                label,
                modifier = Modifier.weight(1f).testTag("smart-dj-status"),
                fontSize = 12.sp,
                maxLines = 1
            )
        }
    }
    if (configOpen.value) {
        // Save rebuilds from SmartDjMix.state as it is at save time, not the captured state, and
        // always passes true, so saving also turns the mix on.
        SmartDjDialog(
            favorites, tuner, state,
            onDismiss = { configOpen.value = false },
            onSave = { per: Int, chosen: List<DjStation> ->
                SmartDjMix.replace(SmartDjMix.configure(SmartDjMix.state, per, chosen, true))
                SmartDjEngine.persist()
                configOpen.value = false
            }
        )
    }
}

@Composable
private fun SmartDjDialog(
    favorites: List<RadioStation>,
    tuner: List<RadioStation>,
    state: MixState,
    onDismiss: () -> Unit,
    onSave: (per: Int, chosen: List<DjStation>) -> Unit
) {
    // External stations are dropped and duplicates are removed by id, keeping the first
    // occurrence, so a favorite wins over the same tuner entry.
    val pool = remember(favorites, tuner) {
        (favorites + tuner).filter { !it.external }.distinctBy { it.id }
    }
    // Keyless remember seeds the draft once when the dialog opens. Later state changes do not
    // reset it while the dialog is open.
    val per = remember { mutableStateOf(state.songsPerStation) }
    // Preselection keeps only ids still in the pool. State A, B, X with pool A, B, C gives {A, B},
    // so missing stations don't count toward the limits.
    val selected = remember { mutableStateOf(state.stations.map { it.id }.toSet() intersect pool.map { it.id }.toSet()) }
    // The save button stays disabled until MIN_STATIONS are selected. It emits the chosen stations
    // in pool order, not in the order they were ticked.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.smart_dj_configure)) },
        text = {
            Column(
                Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Full songs per station", fontSize = 13.sp)
                Row {
                    for (n in SmartDjMix.SONG_CHOICES) {
                        TextButton(onClick = { per.value = n }) {
                            // A trailing dot marks the currently chosen count.
                            Text(if (per.value == n) "$n ·" else "$n")
                        }
                    }
                }
                Text("Favorites and tuner. Minimum 2, maximum 10.", fontSize = 12.sp)
                for (station in pool) {
                    // Checkbox state is drawn from this snapshot, while the change handler reads
                    // selected.value afresh.
                    val cur = selected.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = station.id in cur,
                            onCheckedChange = { on ->
                                // Further picks are ignored once 10 stations are selected
                                selected.value = if (on && selected.value.size >= SmartDjMix.MAX_STATIONS) selected.value else
                                    if (on) selected.value + station.id else selected.value - station.id
                            }
                        )
                        Text(station.name, fontSize = 13.sp, maxLines = 1)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val chosen = pool.filter { it.id in selected.value }
                        .map { DjStation(it.id, it.name, it.url, it.codec) }
                    onSave(per.value, chosen)
                },
                enabled = selected.value.size >= SmartDjMix.MIN_STATIONS
            ) { Text(stringResource(R.string.settings_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancelling only closes the dialog. The draft lives inside the dialog's
                // composition and is discarded with it.
                Text(stringResource(R.string.found_you_cancel))
            }
        }
    )
}
