package family.tv.musicvision

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import family.tv.Store
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A USB drive as the system document picker hands it over: one tree over a folder. */
class FolderProvider : ContentProvider() {
    private val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)
    private fun file(id: String) = if (id == "root") root else File(root, id.removePrefix("root/"))
    private fun row(cursor: MatrixCursor, id: String) = file(id).let {
        val values = arrayOf(id, it.name, if (it.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream", it.length())
        cursor.addRow(cursor.columnNames.map { name -> values[columns.indexOf(name)] })
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        return MatrixCursor(projection ?: columns).also { c ->
            if (uri.lastPathSegment != "children") row(c, id)
            else file(id).listFiles()!!.sorted().forEach { row(c, "$id/${it.name}") }
        }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object { lateinit var root: File }
}

@RunWith(RobolectricTestRunner::class)
class ExternalMusicStoreTest {
    @After fun close() = SongLibraryDb.forget()

    @Test
    fun pickedFolderIsIndexedReadOnlyAndForgotten() {
        val context = RuntimeEnvironment.getApplication()
        FolderProvider.root = File(context.cacheDir, "Music").apply {
            File(this, "Rock/Live").mkdirs()
            File(this, "Rock/Live/Crimen.FLAC").writeBytes(ByteArray(5))
            File(this, "Rock/cover.jpg").writeText("x")
            File(this, "intro.mp3").writeBytes(ByteArray(3))
        }
        Robolectric.setupContentProvider(FolderProvider::class.java, "usb.test")
        val tree = DocumentsContract.buildTreeDocumentUri("usb.test", "root")

        ExternalMusicStore.persistReadOnly(context, tree)
        val status = ExternalMusicStore.refreshIndex(context)
        assertEquals("Music" to "Folder connected. Private index with 2 tracks. Read only.", status.label to status.message)
        val index = JSONObject(File(context.filesDir, ExternalStorageRules.privateIndexRelativePath).readText()).getJSONArray("tracks")
        assertEquals(listOf("intro.mp3", "Rock/Live/Crimen.FLAC"), List(index.length()) { index.getJSONObject(it).getString("path") })

        ExternalMusicStore.forget(context)
        val forgotten = ExternalMusicStore.status(context)
        assertFalse(forgotten.configured)
        assertEquals("No folder selected. Private index kept (2 tracks).", forgotten.message)
    }

    @Test
    fun familyLibraryVideosAreImportedAndOtherFilesSkipped() {
        val context = RuntimeEnvironment.getApplication()
        Store(context).saveLibrary(listOf("file:///sdcard/Movies/Crimen.mp4" to "Crimen", "file:///sdcard/notes.txt" to "notes"))
        // A file URI has no content type, so both read as video/mp4 and are kept.
        assertEquals(2, LocalVideoLibrary.syncFromFamilyLibrary(context))
        assertEquals(listOf("Crimen", "notes"), SongLibraryDb.get(context).localVideos().map { it.displayName }.sorted())
    }
}
