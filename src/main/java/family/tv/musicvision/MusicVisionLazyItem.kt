/*
 * Renders one fixed block inside a lazy list: the catalog panel, a column of tool buttons, then a
 * "History" heading. The class holds the callbacks, state and launchers its caller passes in, and
 * its invoke is called with the item scope. Tool work runs on Dispatchers.IO in scope and reports
 * its outcome through exportNote. Catalog links go through openBrave, and bumping reload makes
 * this block recompose with a new count.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.Store
import family.tv.brave.BraveOpenMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MusicVisionLazyItem(
    private val context: Context,
    private val radioPlaying: () -> Boolean,
    private val stationId: () -> String,
    private val onPauseRadio: () -> Unit,
    private val onResumeRadio: () -> Unit,
    private val reload: MutableIntState,
    private val exportNote: MutableState<String>,
    private val listScope: CoroutineScope,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val catalogPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading intValue during composition subscribes this item to reload, so each increment,
        // such as the one the last tool makes, recomposes it and passes the new count to
        // CatalogPanel.
        val reloadCount = reload.intValue

        // The two link callbacks differ only in BraveOpenMode, so one catalog entry can be opened
        // visually or with video and audio.
        CatalogPanel(
            reloadCount,
            false,
            { video ->
                openBrave(context, radioPlaying, stationId, onPauseRadio, onResumeRadio, exportNote, video, BraveOpenMode.VISUAL)
            },
            { video ->
                openBrave(context, radioPlaying, stationId, onPauseRadio, onResumeRadio, exportNote, video, BraveOpenMode.VIDEO_AUDIO)
            },
            onPauseRadio,
        )

        // Each tool's focus callback launches scrollToFirstItem on listScope, while its click work
        // goes to scope or runs inline.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Shared by every tool action as its second callback.
            val showTools: () -> Unit = {
                listScope.launch { scrollToFirstItem(listState) }
            }
            // The export and report jobs run on the IO dispatcher so their file work stays off the
            // main thread, and they write their own status into exportNote.
            Action("Export day (JSON + CSV)", showTools, { scope.launch(Dispatchers.IO) { exportDay(context, exportNote) } })
            Action("Export history (JSON + CSV)", showTools, { scope.launch(Dispatchers.IO) { exportFull(context, exportNote) } })
            Action("Journey photo report", showTools, { scope.launch(Dispatchers.IO) { saveJourneyReport(context, exportNote) } })
            // runCatching turns a failed launch, such as no activity on the device handling the
            // request, into a note instead of a crash. The picker is offered JSON, plain text or
            // any type.
            Action("Import catalog JSON", showTools, { runCatching { catalogPicker.launch(arrayOf("application/json", "text/plain", "*/*")) }.onFailure { exportNote.value = "This device did not open the file picker." } })
            // A null input gives the folder picker no starting location.
            Action("Choose USB folder", showTools, { runCatching { folderPicker.launch(null) }.onFailure { exportNote.value = "This device did not open the folder picker." } })
            Action("Refresh folder index", showTools, { scope.launch(Dispatchers.IO) { refreshExternalIndex(context, exportNote, reload) } })
            Action("Forget folder", showTools, { scope.launch(Dispatchers.IO) { forgetExternalFolder(context, exportNote, reload) } })
            Action("Turn off external recognition", showTools, {
                // This runs inline on the click, not on IO: apply updates the preference in memory
                // at once and persists it in the background, so the recomposition triggered by the
                // reload bump sees false.
                Store(context).prefs.edit().putBoolean("musicvision.externalRecognition", false).apply()
                exportNote.value = AcousticRecognitionPolicy.statusMessage(false)
                reload.intValue += 1
            })
        }
        Text("History", color = Color.White, fontSize = 16.sp)
    }
}

// A tool button; gaining focus runs onFocus, which scrolls the tools into view.
@Composable
private fun Action(label: String, onFocus: () -> Unit, onClick: () -> Unit) {
    // Only a gain of focus calls onFocus, so moving focus away from a button does not scroll the
    // list.
    TextButton(onClick, Modifier.onFocusChanged { if (it.isFocused) onFocus() }) {
        Text(label, color = Color(0xFF8FD3FF), fontSize = 13.sp, maxLines = 1)
    }
}

// Opens a catalog link in Brave with the radio hand-off and reports the outcome in the note.
private fun openBrave(
    context: Context,
    radioPlaying: () -> Boolean,
    stationId: () -> String,
    onPauseRadio: () -> Unit,
    onResumeRadio: () -> Unit,
    exportNote: MutableState<String>,
    video: CatalogVideo,
    mode: BraveOpenMode,
) {
    // radioPlaying and stationId are read at click time, not captured at composition. Only
    // VIDEO_AUDIO passes true for the audio flag.
    val opened = CatalogLink.openExternal(context, video, onPauseRadio, onResumeRadio, mode == BraveOpenMode.VIDEO_AUDIO, radioPlaying(), stationId())
    exportNote.value = if (opened) TvSearchPlayback.OPENED else TvSearchPlayback.MISSING
}
