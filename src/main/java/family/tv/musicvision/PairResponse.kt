/*
 * Posts the pairing code as JSON to "/tv/pair" through tvVideoSearchPost; any exception becomes 0
 * to "", which linkTv reports as a failed link.
 */
package family.tv.musicvision

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun pairResponse(
    hostState: MutableState<String>,
    tokenState: MutableState<String>,
    code: MutableState<String>,
): Pair<Int, String> = runCatching {
    tvVideoSearchPost(
        hostState,
        tokenState,
        "/tv/pair",
        JSONObject().put("code", code.value).toString(),
        false,
    )
}.getOrDefault(0 to "")
