package family.tv.jellyfin

import android.graphics.Bitmap

/** Loads the primary artwork of a strip item, or null when it can't be fetched. */
internal suspend fun loadStripThumb(server: String, item: JellyfinMedia, auth: String): Bitmap? {
    // maxWidth asks the server for a scaled-down image.
    val url = "$server/Items/${item.id}/Images/Primary?maxWidth=480"
    // Any exception gives null.
    return JellyfinHttp.runCatching { loadJellyfinThumb(url, auth) }.getOrNull()
}
