package family.tv.musicvision

import family.tv.Store
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.host.Documents

@RunWith(RobolectricTestRunner::class)
class ExternalMusicStoreTest {
    @After fun close() = SongLibraryDb.forget()

    @Test
    fun pickedFolderIsIndexedReadOnlyAndForgotten() {
        val context = RuntimeEnvironment.getApplication()
        val music = File(context.cacheDir, "Music").apply {
            File(this, "Rock/Live").mkdirs()
            File(this, "Rock/Live/Crimen.FLAC").writeBytes(ByteArray(5))
            File(this, "Rock/cover.jpg").writeText("x")
            File(this, "intro.mp3").writeBytes(ByteArray(3))
        }
        // A USB drive as the system document picker hands it over: one tree over a folder.
        val tree = Documents.uri(music, tree = true)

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
        val picked = listOf("Crimen.mp4", "notes.txt").map { File(context.cacheDir, it).apply { writeBytes(ByteArray(4)) } }
        Store(context).saveLibrary(picked.map { Documents.uri(it, tree = false).toString() to it.nameWithoutExtension })
        // The picker's documents carry their type: the text file is no video.
        assertEquals(1, LocalVideoLibrary.syncFromFamilyLibrary(context))
        assertEquals(listOf("Crimen.mp4"), SongLibraryDb.get(context).localVideos().map { it.displayName })
    }
}
