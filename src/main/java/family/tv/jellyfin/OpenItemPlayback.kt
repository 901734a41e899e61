/*
 * Opens one item for playback: a PlaybackInfo post gives a playable address, a peek probes it, and
 * the result is handed to the UI. Each network call is wrapped so that a thrown error becomes
 * null, and those nulls decide the outcome label. Only the final report is switched to the main
 * dispatcher.
 */
package family.tv.jellyfin

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the server for a playable address and, when one comes back, probes it.
 * The outcome is logged, and the result and message are reported on the main thread.
 */
internal suspend fun openItemPlayback(
    prefs: SharedPreferences,
    tokenState: MutableState<String>,
    item: JellyfinMedia,
    serverState: MutableState<String>,
    userIdState: MutableState<String>,
    onPlay: (JellyfinMedia, String, String, String) -> Unit,
    messageState: MutableState<String>,
) {
    val authorization = JellyfinLog.authorization(tokenState.value, deviceId(prefs))
    // A thrown request or a status outside 200..299, such as 401, leaves play null.
    val play = JellyfinHttp.runCatching {
        JellyfinHttp.post(
            "${serverState.value}/Items/${item.id}/PlaybackInfo",
            JellyfinCatalog.playbackRequest(userIdState.value),
            authorization,
        )
    }.getOrNull()?.takeIf { it.code in 200..299 }
        ?.let { JellyfinCatalog.playback(serverState.value, item.id, it.body, true) }

    // The probe is skipped when there is no address, and a failed peek also gives null.
    val probe = if (play != null) JellyfinHttp.runCatching { JellyfinHttp.peek(play.url, authorization) }.getOrNull() else null
    val outcome = when {
        play == null -> "player"
        probe == null -> "connection"
        else -> JellyfinCatalog.classify(probe.code, probe.type, probe.prefix, probe.failure)
    }
    // Only attempts that got an address are logged, and a failed probe is recorded with code 0.
    if (play != null) JellyfinLog.record("play", probe?.code ?: 0, outcome)

    val message = if (play == null) {
        "This video did not open."
    } else {
        JellyfinCatalog.playbackMessage(outcome)
    }
    withContext(Dispatchers.Main) { reportPlayOutcome(play, message, onPlay, item, authorization, messageState) }
}
