/*
 * Loads a hero image as a Compose bitmap when invoked as a suspend function. VisualLibrary first
 * resolves the URL to a local file, and BitmapFactory then decodes that file.
 */
package family.tv.musicvision

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.CoroutineScope

internal class CinematicHeroImageLoader(
    private val context: Context,
    private val imageUrl: String,
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        val file = VisualLibrary.imageFile(
            context,
            imageUrl,
        ) ?: return null
        // A file that BitmapFactory cannot decode also yields null.
        return BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
    }
}
