/*
 * Imports video URIs into the song library database. Each raw string is parsed, its display name
 * and size are read through the content resolver, its MIME type is checked, and the entry is
 * upserted. syncFromFamilyLibrary passes in the name pairs held by the family Store.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import family.tv.Store
import java.time.Instant

object LocalVideoLibrary {
    private val preferredMimes = setOf("video/mp4", "video/x-m4v", "video/3gpp", "video/webm")

    fun importAuthorizedUris(context: Context, uris: List<Pair<String, String>>): Int {
        val db = SongLibraryDb.get(context)
        var imported = 0
        // A URI that fails to parse or yields no entry is skipped, and the return value counts
        // only upserted entries.
        uris.forEach { (raw, name) ->
            val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return@forEach
            val entry = readMeta(context, uri, name) ?: return@forEach
            // Only accept known video/* and preferred mime; other files skipped silently
            if (entry.mimeType.isNotBlank() &&
                entry.mimeType !in preferredMimes &&
                !entry.mimeType.startsWith("video/")
            ) {
                // Reached only for a non-blank, non-video type such as application/pdf;
                // video/quicktime passes on its video/ prefix.
                return@forEach
            }
            db.upsertLocalVideo(entry)
            imported++
        }
        return imported
    }

    /** Imports the URIs listed in the family library store. */
    fun syncFromFamilyLibrary(context: Context): Int =
        importAuthorizedUris(context, Store(context).library())

    private fun readMeta(context: Context, uri: Uri, fallbackName: String): LocalVideoEntry? {
        // The name falls back to the last path segment, then to "video"; a non-null display name
        // from the query replaces it.
        var name = fallbackName.ifBlank { uri.lastPathSegment ?: "video" }
        var size = 0L
        // Query failures are swallowed, leaving the fallback name and a size of 0.
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIdx >= 0) c.getString(nameIdx)?.let { name = it }
                    if (sizeIdx >= 0) size = c.getLong(sizeIdx)
                }
            }
        }
        // A null or blank type becomes video/mp4, so such URIs pass the caller's filter.
        val mime = context.contentResolver.getType(uri).orEmpty()
            .ifBlank { "video/mp4" } // unknown MIME; caller filters /video/*
        return LocalVideoEntry(
            uri = uri.toString(),
            displayName = name,
            mimeType = mime,
            sizeBytes = size,
            durationMs = null,
            importedAt = Instant.now(),
        )
    }
}
