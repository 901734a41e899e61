/*
 * Replaces the export note; both export functions call this on the main thread.
 */
package family.tv.musicvision

import androidx.compose.runtime.MutableState

internal fun setExportNote(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
