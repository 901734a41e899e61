/*
 * Pairs the TV with the server. It sends the entered code on the IO dispatcher, and if the reply
 * is 2xx with a token of at least 32 characters, it saves that token and the trimmed host to
 * preferences. Otherwise it shows the server's message or a fallback.
 */
package family.tv.musicvision

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun linkTv(
    prefs: SharedPreferences,
    code: MutableState<String>,
    hostState: MutableState<String>,
    tokenState: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val response = withContext(Dispatchers.IO) {
        pairResponse(hostState, tokenState, code)
    }
    val error = TvBridgeClient.message(response.second, "")
    val pair = runCatching { JSONObject(response.second).optString("token") }
        .getOrDefault("")
    // A thrown request gives status 0, and a non-JSON body gives an empty token, so both cases
    // fail here. The busy flag is cleared on every path.
    if (response.first !in 200..299 || pair.length < 32) {
        status.value = error.ifBlank { "MusicVision server unavailable" }
        busy.value = false
        return
    }
    tokenState.value = pair
    prefs.edit()
        .putString("tv.bridge.token", pair)
        .putString("tv.bridge.host", hostState.value.trim())
        .apply()
    status.value = "TV linked. You can search now."
    busy.value = false
}
