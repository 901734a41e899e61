/*
 * Requests the item's primary image capped at 320 wide; any exception yields null.
 */
package family.tv.jellyfin

import android.graphics.Bitmap

internal fun loadCloudSideThumb(server: String, media: JellyfinMedia, auth: String): Bitmap? = runCatching {
    loadJellyfinThumb("$server/Items/${media.id}/Images/Primary?maxWidth=320", auth)
}.getOrNull()
