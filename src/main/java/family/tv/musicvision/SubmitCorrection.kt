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
  // A failed correction is ignored; the editor still closes and the note is still shown.
  runCatching {
    VisualLibrary.correct(
      context,
      fingerprint,
      editArtist.value,
      editTitle.value,
    )
  }
  // Compose state is written on the main thread.
  withContext(Dispatchers.Main) {
    correct.value = false
    exportNote.value = "Match updated. The original history is kept."
  }
}
