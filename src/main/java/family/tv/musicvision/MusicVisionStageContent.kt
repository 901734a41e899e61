/*
 * Renders the music stage by reading shared Compose state and sending user actions back into it.
 * The delegated properties are views of MutableState objects owned by the caller, so every write
 * here updates the caller's state and triggers recomposition wherever that state is read. Content
 * derives a busy flag and a source label from the shared performance, builds handlers for
 * correcting a match and for the two file pickers, and passes everything to MusicVisionStage.
 * Saving a correction runs on the IO dispatcher and reports its result back on Main.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MusicVisionStageContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onHome: () -> Unit,
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val stationLogoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val onPreviewAudio: (Boolean) -> Unit,
    private val radioPlaying: () -> Boolean,
    private val onCloudAudio: (Boolean) -> Unit,
    private val onTab: (String) -> Unit,
    nowState: MutableState<NowPlaying>,
    performanceState: MutableState<SharedPerformance>,
    videoAvailableState: MutableState<Boolean>,
    correctState: MutableState<Boolean>,
    editArtistState: MutableState<String>,
    editTitleState: MutableState<String>,
    exportNoteState: MutableState<String>,
    playingState: MutableState<Boolean>,
    stageFullscreenState: MutableState<Boolean>,
) {
    /**
     * The first three are read-only views; the vars below write straight through to the caller's
     * MutableState.
     */
    private val now by nowState
    private val performance by performanceState
    private val videoAvailable by videoAvailableState
    private var correct by correctState
    private var editArtist by editArtistState
    private var editTitle by editTitleState
    private var exportNote by exportNoteState
    private var playing by playingState
    private var stageFullscreen by stageFullscreenState

    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Busy only while a song is shown, its video check is unfinished and no stream is playable
        // yet, so any playable stream clears the flag before the check completes.
        val loading = performance.showSong && !performance.videoChecked && VideoPlayback.playable(performance.streamUrls).isEmpty()
        // Checks run in priority order: a playable stream beats the catalog flag. For example,
        // showSong true, videoChecked false, no playable streams and videoAvailable false gives
        // "Searching…".
        val source = if (VideoPlayback.playable(performance.streamUrls).isNotEmpty()) {
            VideoPresentation.label(VideoPresentation.Span.PREVIEW)
        } else if (performance.videoAvailable) {
            "Cataloged video · not played in Family TV"
        } else if (performance.showSong && performance.videoChecked) {
            VideoPresentation.label(VideoPresentation.Span.NONE)
        } else if (performance.showSong) {
            "Searching…"
        } else {
            ""
        }
        // First press opens the editor with the current song; the next press saves the corrected match.
        val toggleCorrect: () -> Unit = {
            if (!correct) {
                correct = true
                // The editor is prefilled only when a song is shown; otherwise both fields start
                // empty.
                editArtist = if (now.showSong) now.artist else ""
                editTitle = if (now.showSong) now.title else ""
            } else {
                // The fingerprint is built on the calling thread from the playing song as it
                // is at the second press.
                val fingerprint = SongNormalizer.fingerprint(now.artist, now.title)
                scope.launch(Dispatchers.IO) {
                    // runCatching turns any exception from the library write into saved = false,
                    // so a failed save still closes the editor and shows the failure note.
                    val saved = runCatching {
                        VisualLibrary.correct(context, fingerprint, editArtist, editTitle)
                    }.isSuccess
                    // The state writes are switched back to the Main dispatcher after the IO work
                    // finishes.
                    withContext(Dispatchers.Main) {
                        correct = false
                        exportNote = if (saved) "Match updated. The original history is kept." else "The match could not be saved."
                    }
                }
            }
        }
        val openPicker = {
            runCatching {
                photoPicker.launch(
                    arrayOf("application/json", "application/zip", "*/*"),
                )
            }.onFailure {
                exportNote = "This device did not open the file picker."
            }
            Unit
        }
        // Same as openPicker, but it launches the station-logo launcher.
        val openLogoPicker = {
            runCatching {
                stationLogoPicker.launch(
                    arrayOf("application/json", "application/zip", "*/*"),
                )
            }.onFailure {
                exportNote = "This device did not open the file picker."
            }
            Unit
        }
        // queue gets the raw streamUrls, while the busy flag and source label filter them through
        // VideoPlayback.playable. onPlayback records the flag, leaves fullscreen when playback
        // stops and then forwards the flag to onCloudAudio.
        MusicVisionStage(
            artist = now.artist,
            title = now.title,
            station = now.station,
            status = now.status,
            images = performance.imageUrls,
            isActive = videoAvailable,
            attribution = performance.attribution,
            correcting = correct,
            editArtist = editArtist,
            editTitle = editTitle,
            onEditArtist = { editArtist = it },
            onEditTitle = { editTitle = it },
            onCorrect = toggleCorrect,
            onHome = onHome,
            onImportExport = { openPicker() },
            onImportStationLogo = { openLogoPicker() },
            note = exportNote,
            sourceNote = source,
            performance = performance,
            queue = performance.streamUrls,
            onPreviewAudio = onPreviewAudio,
            radioPlaying = radioPlaying,
            isBusy = loading,
            onPlayback = {
                playing = it
                if (!it) stageFullscreen = false
                onCloudAudio(it)
            },
            onStageFullscreen = { stageFullscreen = it },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
