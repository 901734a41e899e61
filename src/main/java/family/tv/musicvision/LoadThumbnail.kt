/*
 * Blocking download of the hit's thumbnail with 8-second timeouts; an exception or an image
 * BitmapFactory cannot decode yields null.
 */
package family.tv.musicvision

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

internal fun loadThumbnail(hit: TvHit): ImageBitmap? = runCatching {
    val connection = URL(hit.thumbnail).openConnection() as HttpURLConnection
    connection.connectTimeout = 8000
    connection.readTimeout = 8000
    connection.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
}.getOrNull()
