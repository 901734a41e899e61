package family.tv.jellyfin

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the artwork of one strip row when a server and token are known. */
internal suspend fun refreshStripThumb(
    server: String,
    token: String,
    item: JellyfinMedia,
    thumbState: MutableState<Bitmap?>,
) {
    // Without both values no request is made and the current picture stays.
    if (server.isBlank() || token.isBlank()) return
    val auth = JellyfinLog.authorization(token, "family-tv")
    val picture = withContext(Dispatchers.IO) { loadStripThumb(server, item, auth) }
    // A failed load stores null and clears any earlier picture.
    thumbState.value = picture
}
