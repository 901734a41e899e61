/*
 * Either starts playback of the chosen URL or shows an error message.
 */
package family.tv.jellyfin

import androidx.compose.runtime.MutableState

internal fun openItemAction(
    chosen: JellyfinPlay?,
    text: String,
    onPlay: (JellyfinMedia, String, String, String) -> Unit,
    item: JellyfinMedia,
    header: String,
    message: MutableState<String>,
) {
    // Plays only when a choice exists and the error text is blank; otherwise blank text becomes a
    // default message.
    if (chosen != null && text.isBlank())
        onPlay(item, chosen.url, header, item.title)
    else
        writeMessage(message, text.ifBlank { "This video did not open." })
}
