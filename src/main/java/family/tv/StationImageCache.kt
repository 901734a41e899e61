/*
 * Disk cache of station logo bitmaps in cacheDir/radio-logos. Each file is named by
 * StationPresentation.cacheName from the URL that reliableLogo accepts. Both load and save skip
 * anything over 1,500,000 bytes, and load also skips empty files. A save writes a .tmp file, moves
 * it into place and then lets StationPresentation.evict choose which cached files to delete.
 */
package family.tv

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException

internal object StationImageCache {
    fun load(context: Context, url: String): Bitmap? {
        val file = file(context, url) ?: return null
        if (!file.isFile || file.length() <= 0 || file.length() > 1_500_000) return null
        return decodeBounded(file.readBytes())
    }

    @Throws(IOException::class)
    fun save(context: Context, url: String, bytes: ByteArray) {
        if (bytes.size > 1_500_000) return
        val file = file(context, url) ?: return
        val dir = file.parentFile ?: return
        dir.mkdirs()
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeBytes(bytes)
        // When rename fails, the bytes are copied over the target and the temp file is removed.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        // Cached logos, oldest first, are handed to the eviction policy.
        val files = dir.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?.sortedBy { it.lastModified() }
            ?: emptyList()
        val evict = StationPresentation.evict(files.map { it.name to it.length() })
        for (delete in evict) File(dir, delete).delete()
    }

    /**
     * Returns null when reliableLogo yields a blank string, which makes load and save do nothing.
     */
    private fun file(context: Context, url: String): File? {
        val safe = StationPresentation.reliableLogo(url)
        if (safe.isBlank()) return null
        return File(File(context.cacheDir, "radio-logos"), StationPresentation.cacheName(safe))
    }
}
