/*
 * Fetches a Jellyfin primary image for a continue-watching item when invoked, and returns null
 * instead of throwing.
 */
package family.tv.musicvision

import android.graphics.Bitmap

import family.tv.jellyfin.loadJellyfinThumb

import kotlinx.coroutines.CoroutineScope

internal class ContinueCardThumbLoader(
    private val server: String,
    private val item: ContinueItem,
    private val auth: String,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // Any Throwable from the fetch becomes null. The URL asks the server for an image at most
        // 480 pixels wide.
        return runCatching {
            loadJellyfinThumb(
                "$server/Items/${item.id}/Images/Primary?maxWidth=480",
                auth,
            )
        }.getOrNull()
    }
}
