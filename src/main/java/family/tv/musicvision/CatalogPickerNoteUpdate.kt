/*
 * Sets the note text and bumps the reload counter so state readers recompose.
 */
package family.tv.musicvision

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun catalogPickerNoteUpdate(note: String, exportNote: MutableState<String>, reload: MutableIntState) {
    exportNote.value = note
    reload.intValue += 1
}
