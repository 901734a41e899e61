/*
 * Tests the photo policy from import to use under Robolectric. A policy JSON file is imported
 * through PhotoPolicyStore and applied by PhotoPolicy to a SongVisual. VisualLibrary then resolves
 * the policy's file refs, and JourneyPhotoReport lists the stored Journey pictures. A second test
 * feeds PhotoPolicy.parse and sanitize duplicate refs, two primaries and an unknown status.
 */
package family.tv.musicvision

import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhotoPolicyTest {
    private val blockedUrl = "https://upload.wikimedia.org/journey-fan.jpg"
    private val keptUrl = "https://upload.wikimedia.org/journey-live.jpg"

    @After fun close() = SongLibraryDb.forget()

    /**
     * Builds a schemaVersion 1 document with the single artist Journey, whose photos array is the
     * given JSON objects joined by commas.
     */
    private fun policy(vararg photos: String) =
        """{"schemaVersion":1,"artists":[{"name":"Journey","photos":[${photos.joinToString(",")}]}]}"""

    @Test
    fun importedPolicyFiltersArtistPhotosAndMarksTheJourneyReport() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "policy.json").apply {
            writeText(policy("""{"ref":"$blockedUrl","status":"blocked"}""", """{"ref":"files/band.jpg","status":"approved","primary":true}"""))
        }
        // The count takes in both entries, the blocked one too.
        assertEquals("Photo policy saved privately. 1 artists, 2 photos.", PhotoPolicyStore.importDocument(context, Uri.fromFile(file)))
        // An unsupported schemaVersion is refused, so everything after this still reads the first
        // policy.
        file.writeText("""{"schemaVersion":2}""")
        assertEquals("Photo policy was not imported. The previous policy is unchanged.", PhotoPolicyStore.importDocument(context, Uri.fromFile(file)))

        val song = SongVisual("journey|faithfully", artist = "Journey", title = "Faithfully", imageUrls = listOf(blockedUrl, keptUrl), imageKinds = listOf("ARTIST", "PERFORMANCE"))
        val applied = PhotoPolicy.apply(song, PhotoPolicyStore.read(context))
        assertEquals(listOf("photopolicy://files/band.jpg", keptUrl), applied.imageUrls)
        assertEquals("owner" to VisualStatus.MATCHED, applied.artSource to applied.status)
        // The ref gives null until files/band.jpg exists under the policy directory, and then
        // resolves to that file.
        assertNull(VisualLibrary.imageFile(context, "photopolicy://files/band.jpg"))
        File(PhotoPolicyStore.directory(context), "files").mkdirs()
        File(PhotoPolicyStore.directory(context), "files/band.jpg").writeBytes(ByteArray(10))
        assertTrue(VisualLibrary.imageFile(context, "photopolicy://files/band.jpg")!!.isFile)

        val db = SongLibraryDb.get(context)
        // Both URLs are stored as verified wikimedia artist images, so the report counts two
        // pictures whatever their policy.
        listOf(blockedUrl, keptUrl).forEach {
            db.upsertArtistImage(ArtworkImage(it, ImageKind.ARTIST, ArtworkLibrary.artistKey("Journey"), source = "wikimedia", verified = true))
        }
        val report = JourneyPhotoReport.save(context)
        assertTrue(report.startsWith("Journey pictures stored: 2."))
        val saved = File(PhotoPolicyStore.directory(context), "journey-report.txt").readText()
        // Each entry is the URL followed by provider and policy lines, and a URL absent from the
        // policy shows as unreviewed.
        assertTrue(saved.contains("$blockedUrl\nprovider: wikimedia\npolicy: blocked"))
        assertTrue(saved.contains("$keptUrl\nprovider: wikimedia\npolicy: unreviewed"))
    }

    @Test
    fun sanitizeKeepsOneEntryPerRefWithBlockedWinningAndOnePrimary() {
        // The same ref comes first approved and primary, then blocked, followed by a second
        // primary and a status other than approved or blocked.
        val parsed = PhotoPolicy.parse(policy(
            """{"ref":"https://a.test/1.jpg","status":"approved","primary":true,"order":2}""",
            """{"ref":"https://a.test/1.jpg","status":"blocked","order":1}""",
            """{"ref":"https://a.test/2.jpg","status":"approved","primary":true}""",
            """{"ref":"https://a.test/3.jpg","status":"maybe"}""",
        ))!!
        val photos = PhotoPolicy.sanitize(parsed).artists.single().photos
        // 1.jpg keeps one entry, blocked and not primary. 2.jpg becomes the only primary, and the
        // maybe entry is dropped.
        assertEquals(listOf("blocked" to false, "approved" to true), photos.map { it.status to it.primary })
        // Checked on the unsanitized parse with the key journey, it still finds the blocked
        // duplicate.
        assertTrue(PhotoPolicy.blocks(parsed, "journey", "https://a.test/1.jpg"))
        // No schemaVersion gives null.
        assertNull(PhotoPolicy.parse("""{"artists":[]}"""))
        // A ref that climbs out with .. gives an empty display URL.
        assertEquals("", PhotoPolicy.displayUrl("files/../x.jpg"))
    }
}
