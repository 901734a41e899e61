/*
 * Keeps read access to a user-chosen document tree, reports its state and scans it into a private
 * JSON index. persistReadOnly saves the tree URI and label in prefs, and forget releases the grant
 * and removes both. status combines the stored URI, a live read probe and the track count from the
 * index file through ExternalStorageRules.assess. refreshIndex needs a stored URI first. It scans
 * breadth-first and rewrites the index, and on any failure it returns the current status and
 * leaves the old index in place.
 */
package family.tv.musicvision

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import family.tv.Store
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ExternalMusicStore {
    /**
     * The scan stops adding tracks once this many are collected, even if the tree holds more.
     */
    private const val MAX_TRACKS = 1_500
    /**
     * Folders deeper than this many levels below the root are listed but their subfolders are not
     * queued.
     */
    private const val MAX_DEPTH = 8
    private val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE
    )

    fun persistReadOnly(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        // A failed lookup or a blank name both fall back to "USB folder", so some label is always
        // stored.
        val label = runCatching { displayName(context, uri) }
            .getOrNull()
            ?.ifBlank { "USB folder" }
            ?: "USB folder"
        Store(context).prefs.edit()
            .putString(ExternalStorageRules.PREF_URI, uri.toString())
            .putString(ExternalStorageRules.PREF_LABEL, label)
            .apply()
    }

    fun forget(context: Context) {
        currentUri(context)?.let {
            // A release error is swallowed so the saved prefs are still cleared.
            runCatching {
                context.contentResolver.releasePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
        Store(context).prefs.edit()
            .remove(ExternalStorageRules.PREF_URI)
            .remove(ExternalStorageRules.PREF_LABEL)
            .apply()
    }

    fun status(context: Context): ExternalStorageStatus {
        val uri = currentUri(context)
        val file = indexFile(context)
        val count = readCount(file)
        // assess takes no label, so it is copied in afterwards, and a missing label gives an empty
        // string.
        return ExternalStorageRules.assess(
            hasUri = uri != null,
            readable = uri?.let { canRead(context, it) } == true,
            indexedCount = count,
            privateCopyExists = file.exists()
        ).copy(label = Store(context).prefs.getString(ExternalStorageRules.PREF_LABEL, "").orEmpty())
    }

    fun refreshIndex(context: Context): ExternalStorageStatus {
        // A missing URI, an unreadable tree or a failed scan all return status without touching
        // the existing index file.
        val uri = currentUri(context) ?: return status(context)
        if (!canRead(context, uri)) return status(context)
        val tracks = try {
            scan(context, uri)
        } catch (_: Exception) {
            return status(context)
        }
        writePrivateIndex(context, tracks)
        return status(context)
    }

    private fun currentUri(context: Context): Uri? = Store(context).prefs
        .getString(ExternalStorageRules.PREF_URI, null)
        .takeUnless { it.isNullOrBlank() }
        ?.let { runCatching { Uri.parse(it) }.getOrNull() }

    /**
     * Probes access by querying the root's children. A null cursor or any exception counts as
     * unreadable.
     */
    private fun canRead(context: Context, uri: Uri): Boolean = try {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            uri,
            DocumentsContract.getTreeDocumentId(uri)
        )
        context.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
            null,
            null,
            null
        )?.use { true } ?: false
    } catch (_: Exception) {
        false
    }

    private fun displayName(context: Context, uri: Uri): String? {
        val docUri = DocumentsContract.buildDocumentUriUsingTree(
            uri,
            DocumentsContract.getTreeDocumentId(uri)
        )
        context.contentResolver.query(docUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) return cursor.getString(0) }
        return null
    }

    private fun scan(context: Context, tree: Uri): List<IndexedTrack> {
        val rootId = DocumentsContract.getTreeDocumentId(tree)
        val output = ArrayList<IndexedTrack>()
        // Each entry holds a document ID, its path relative to the root and its depth. The root
        // starts with an empty path at depth 0.
        val queue = ArrayDeque<Triple<String, String, Int>>()
        val seen = HashSet<String>()
        queue.add(Triple(rootId, "", 0))
        // seen blocks revisiting a document ID, and its 6,000 limit caps how many folders are
        // queried.
        while (queue.isNotEmpty() && output.size < MAX_TRACKS && seen.size < 6_000) {
            val (documentId, parentPath, depth) = queue.removeFirst()
            if (!seen.add(documentId)) continue
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
            try {
                context.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
                    val idCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val nameCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val mimeCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                    val sizeCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
                    while (cursor.moveToNext()) {
                        // If the provider lacks an ID column every row is skipped, and rows with a
                        // null ID are skipped as well.
                        if (idCol < 0) continue
                        val id = cursor.getString(idCol) ?: continue
                        val name = if (nameCol >= 0) cursor.getString(nameCol) ?: "" else ""
                        val mime = if (mimeCol >= 0) cursor.getString(mimeCol) ?: "" else ""
                        // A missing column or a null size is recorded as 0.
                        val size = if (sizeCol >= 0 && !cursor.isNull(sizeCol)) cursor.getLong(sizeCol) else 0L
                        val path = ExternalStorageRules.childPath(parentPath, name)
                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            // For example, a folder at depth 8 is still listed, but its subfolders
                            // would be depth 9 and are dropped.
                            if (depth < MAX_DEPTH) queue.add(Triple(id, path, depth + 1))
                        } else if (ExternalStorageRules.isAudioFileName(name) && output.size < MAX_TRACKS) {
                            // Stored paths are cut to their first 300 characters.
                            output.add(IndexedTrack(path.take(300), size))
                        }
                    }
                }
            } catch (e: Exception) {
                // Only a failure on the root aborts the scan, which lets refreshIndex keep the
                // previous index.
                if (documentId == rootId) throw e
                // Ignore one unreadable subtree and keep scanning the rest of the drive.
            }
        }
        return output
    }

    private fun writePrivateIndex(context: Context, tracks: List<IndexedTrack>) {
        val file = indexFile(context)
        file.parentFile?.mkdirs()
        val array = JSONArray()
        // Each track becomes a path and size object.
        tracks.forEach { array.put(JSONObject().put("path", it.path).put("size", it.sizeBytes)) }
        val payload = JSONObject()
            .put("updatedAt", Instant.now().toString())
            .put("trackCount", tracks.size)
            .put("tracks", array)
        // The file is fully overwritten. readCount later counts the tracks array and ignores
        // trackCount.
        file.writeText(payload.toString())
    }

    private fun indexFile(context: Context): File = File(
        context.filesDir,
        ExternalStorageRules.privateIndexRelativePath
    )

    private fun readCount(file: File): Int {
        if (!file.exists()) return 0
        // Unreadable or malformed JSON counts as zero tracks.
        return runCatching { JSONObject(file.readText()).optJSONArray("tracks")?.length() ?: 0 }
            .getOrDefault(0)
    }
}
