/*
 * Posts a search payload to the server on the IO dispatcher, turns the reply into results and a
 * status message, and saves non-empty results together with the search inputs. Errors thrown by
 * the request become status 0, so busy is still cleared at the end.
 */
package family.tv.musicvision

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchAndShow(
    prefs: SharedPreferences,
    payload: String,
    host: MutableState<String>,
    token: MutableState<String>,
    results: MutableState<List<TvHit>>,
    status: MutableState<String>,
    text: MutableState<String>,
    mode: MutableState<String>,
    limit: MutableIntState,
    focusResults: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // A failed request is reported as status code 0 with an empty body.
    val response = withContext(Dispatchers.IO) {
        runCatching { tvVideoSearchPost(host, token, "/tv/search", payload, true) }
            .getOrDefault(0 to "")
    }
    results.value = if (response.first in 200..299) TvBridgeClient.parseResults(response.second) else emptyList()
    // Order matters: status 0 and 401 win over any body message; for example, status 404 yields no
    // results, and its message call passes "No results." as the default.
    status.value = when {
        response.first == 0 -> "MusicVision server unavailable"
        response.first == 401 -> "Link this TV again."
        results.value.isEmpty() -> TvBridgeClient.message(response.second, "No results.")
        else -> TvBridgeClient.message(response.second, "${results.value.size} videos.")
    }
    if (results.value.isNotEmpty()) {
        TvSearchPlayback.remember(
            prefs,
            text.value,
            mode.value,
            limit.value,
            "",
            results.value,
            status.value,
        )
        // Incremented rather than set, so each search with results produces a new value.
        focusResults.value += 1
    }
    busy.value = false
}
