/*
 * Runs saveHitRequest on the IO dispatcher and reports exactly one status string through onStatus.
 */
package family.tv.musicvision

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveHit(
    onStatus: (String) -> Unit,
    host: String,
    token: String,
    payload: String,
) {
    val result = withContext(Dispatchers.IO) { saveHitRequest(host, token, payload) }
    // Status 0 only comes from a thrown request, so it means unreachable; any real HTTP reply
    // becomes a message.
    onStatus(
        if (result.first == 0) {
            "MusicVision server unavailable"
        } else {
            TvBridgeClient.message(result.second, "Could not save.")
        }
    )
}
