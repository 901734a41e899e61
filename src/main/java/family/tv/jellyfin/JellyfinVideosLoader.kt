/*
 * Loads videos using the current server, user id and token values; any exception produces an empty
 * list.
 */
package family.tv.jellyfin

import androidx.compose.runtime.MutableState
import kotlin.collections.emptyList

internal fun loadJellyfinVideos(
    serverState: MutableState<String>,
    userIdState: MutableState<String>,
    tokenState: MutableState<String>,
): List<JellyfinMedia> = runCatching {
    loadVideos(
        readServer(serverState),
        readUserId(userIdState),
        readToken(tokenState),
    )
}.getOrDefault(emptyList())
