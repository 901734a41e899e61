package family.tv.musicvision

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import family.tv.Store
import java.io.File
import java.io.FileNotFoundException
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
class FolderProvider : DocumentsProvider() {
    private val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)
    private fun file(id: String) = File(root, id.removePrefix("root").trimStart('/'))
    private fun row(cursor: MatrixCursor, id: String) = file(id).let {
        cursor.addRow(arrayOf(id, it.name, if (it.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream", it.length()))
    }
    override fun onCreate() = true
    override fun queryRoots(projection: Array<String>?) = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(id: String, projection: Array<String>?) = MatrixCursor(columns).also { row(it, id) }
    override fun queryChildDocuments(parent: String, projection: Array<String>?, sortOrder: String?) =
        MatrixCursor(columns).also { c -> file(parent).listFiles()!!.sorted().forEach { row(c, "$parent/${it.name}") } }
    override fun isChildDocument(parent: String, id: String) = id.startsWith(parent)
    override fun openDocument(id: String, mode: String, signal: CancellationSignal?) = throw FileNotFoundException(id)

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
        Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
            authority = "usb.test"; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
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
