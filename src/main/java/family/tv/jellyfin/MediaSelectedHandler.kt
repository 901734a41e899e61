/*
 * Adapts handleMediaSelected to a one-argument callback. It keeps the coroutine scope,
 * preferences, server, user id and token states, play callback and message state, and forwards
 * them with each selected item.
 */
package family.tv.jellyfin

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MediaSelectedHandler(
    private val scope: CoroutineScope,
    private val preferences: SharedPreferences,
    private val serverState: MutableState<String>,
    private val userIdState: MutableState<String>,
    private val tokenState: MutableState<String>,
    private val onPlay: (JellyfinMedia, String, String, String) -> Unit,
    private val messageState: MutableState<String>,
) : Function1<JellyfinMedia, Unit> {
    /**
     * The state holders themselves are passed, not their current values.
     */
    override fun invoke(item: JellyfinMedia) {
        handleMediaSelected(
            scope,
            preferences,
            serverState,
            userIdState,
            tokenState,
            onPlay,
            messageState,
            item,
        )
    }
}
