/*
 * Sends the edited artist and title for a fingerprint to VisualLibrary.correct, then reports the
 * outcome through Compose state on the main thread.
 */
package family.tv.musicvision

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitCorrection(
  context: Context,
  fingerprint: String,
  editArtist: MutableState<String>,
  editTitle: MutableState<String>,
  correct: MutableState<Boolean>,
  exportNote: MutableState<String>,
) {
  // A failed correction keeps the editor open and the note says nothing was saved.
  val result = runCatching {
    VisualLibrary.correct(
      context,
      fingerprint,
      editArtist.value,
      editTitle.value,
    )
  }
  // The MutableStates are written on Main; only success clears correct, and neither branch changes
  // the edit fields.
  withContext(Dispatchers.Main) {
    if (result.isSuccess) {
      correct.value = false
      exportNote.value = "Match updated. The original history is kept."
    } else {
      exportNote.value = "Match could not be updated. Nothing was saved."
    }
  }
}
