/*
 * Provides catalog text from the cached file in filesDir, falling back to the bundled asset. Every
 * source is accepted only if UnifiedCatalog.parse accepts it, and the same check guards writing
 * the cache and choosing between the previous and incoming text.
 */
package family.tv.musicvision

import android.content.Context
import java.io.File

/** Loads the catalog from the local cache or the bundled asset; remote reading is off. */
object UnifiedCatalogSource {
    const val CACHE_NAME = "unified-catalog.json"
    const val ASSET = "musicvision/sample-catalog.json"

    fun remoteReadable(): Boolean = false

    fun load(context: Context): String? {
        // An invalid cache file is skipped rather than deleted, and the asset is tried next.
        readCache(context)?.takeIf { UnifiedCatalog.parse(it) != null }?.let { return it }
        return runCatching {
            context.assets.open(ASSET).bufferedReader().use { it.readText() }
        }.getOrNull()?.takeIf { UnifiedCatalog.parse(it) != null }
    }

    fun writeCache(context: Context, text: String): Boolean {
        if (UnifiedCatalog.parse(text) == null) return false
        File(context.filesDir, CACHE_NAME).writeText(text)
        return true
    }

    /**
     * Invalid or null incoming text keeps previous, which is returned without being checked again.
     */
    fun keepValid(previous: String?, incoming: String?): String? =
        incoming?.takeIf { UnifiedCatalog.parse(it) != null } ?: previous

    /**
     * Uses the same substring tests as UnifiedCatalog.containsDrive, applied to a single path.
     */
    fun rejectsWindowsPath(path: String): Boolean = ":\\" in path || ":/" in path ||
        path.startsWith("/") || ".." in path

    private fun readCache(context: Context): String? = File(context.filesDir, CACHE_NAME)
        .takeIf(File::isFile)
        ?.let { runCatching { it.readText() }.getOrNull() }
}
