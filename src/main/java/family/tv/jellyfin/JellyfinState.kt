/*
 * Small helpers around the Jellyfin state: plain reads and a message write over MutableState, the
 * device id shared with DeviceIdentity, duration formatting, and the path that opens a picked item
 * on the IO dispatcher and reports the outcome.
 */
package family.tv.jellyfin

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import family.tv.musicvision.DeviceIdentity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun readServer(state: MutableState<String>): String = state.value

internal fun readUserId(state: MutableState<String>): String = state.value

internal fun readToken(state: MutableState<String>): String = state.value

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeMessage(state: MutableState<String>, text: String) {
    state.value = text
}

/** The same stored device id that [DeviceIdentity] keeps, made on first use. */
internal fun deviceId(prefs: SharedPreferences): String =
    prefs.getString(DeviceIdentity.PREF_ID, null)?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(DeviceIdentity.PREF_ID, it).apply() }

/** A duration as m:ss, or h:mm:ss from one hour. */
fun clock(ms: Long): String {
    // Negative input counts as zero and fractions of a second are dropped: 65_999 ms gives 65 s,
    // shown as 1:05.
    val seconds = ms.coerceAtLeast(0) / 1000
    val minutes = seconds / 60 % 60
    // From 3600 s on, hours lead the string: 3_725_000 ms is 3725 s, shown as 1:02:05.
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, minutes, seconds % 60)
    else "%d:%02d".format(minutes, seconds % 60)
}

/** Opens the chosen item off the main thread; the outcome comes back through [messageState]. */
internal fun handleMediaSelected(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    serverState: MutableState<String>,
    userIdState: MutableState<String>,
    tokenState: MutableState<String>,
    onPlay: (JellyfinMedia, String, String, String) -> Unit,
    messageState: MutableState<String>,
    item: JellyfinMedia,
) {
    // Clears any earlier message first, so an old error does not stay beside the new attempt.
    messageState.value = ""
    scope.launch(Dispatchers.IO) {
        openItemPlayback(prefs, tokenState, item, serverState, userIdState, onPlay, messageState)
    }
}

internal fun reportPlayOutcome(
    play: JellyfinPlay?,
    message: String,
    onPlay: (JellyfinMedia, String, String, String) -> Unit,
    item: JellyfinMedia,
    authorization: String,
    messageState: MutableState<String>,
) = openItemAction(play, message, onPlay, item, authorization, messageState)
