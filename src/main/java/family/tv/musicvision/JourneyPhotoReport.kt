/*
 * Builds a read-only text report of one artist's stored pictures, each with its provider, its
 * review status under the photo policy and a SHA-256 of its URL. save loads the artist's images
 * from the song library database, reads the policy, writes the report into the policy directory
 * and returns it after a summary line.
 */
package family.tv.musicvision

import android.content.Context
import java.io.File
import java.security.MessageDigest

object JourneyPhotoReport {
    private const val ARTIST = "Journey"

    fun save(context: Context): String {
        val stored = SongLibraryDb.get(context)
            .artistImages(listOf(ArtworkLibrary.artistKey(ARTIST)))
        val report = report(stored, PhotoPolicyStore.read(context))
        val directory = PhotoPolicyStore.directory(context).also(File::mkdirs)
        File(directory, "journey-report.txt").writeText(report)
        // The count covers every row loaded, before the report filters by artist and drops
        // repeated URLs.
        return "Journey pictures stored: ${stored.size}. Read only. Pictures were not copied. The television display has not been checked.\n$report"
    }

    fun report(
        stored: List<ArtworkImage>,
        policy: PhotoLibrary,
        artist: String = ARTIST,
    ): String {
        val rows = stored
            .filter { ArtworkLibrary.cacheMatches(it.artistKey, artist) }
        if (rows.isEmpty()) return "No $artist pictures are stored on this device."
        // Repeated URLs are listed once, so the first stored row for each URL supplies the
        // provider and artist key shown.
        return rows.distinctBy { it.url }.joinToString("\n\n") { image ->
            listOf(
                image.url,
                "provider: ${image.source.ifBlank { "unknown" }}",
                "policy: ${status(policy, artist, image.url)}",
                "url-sha256: ${sha256(image.url)}",
                "artist: ${image.artistKey}",
            ).joinToString("\n")
        }
    }

    private fun status(policy: PhotoLibrary, artist: String, url: String): String {
        val matches = policy.artists
            .filter {
                ArtworkLibrary.artistKey(it.name) == ArtworkLibrary.artistKey(artist) ||
                    ArtworkLibrary.sameIdentity(it.name, artist)
            }
            .flatMap { it.photos }
            .filter { it.ref == url || PhotoPolicy.displayUrl(it.ref) == url }
        // The order sets precedence: blocked beats approved, approved beats pending, and no
        // matching photo at all gives unreviewed.
        return when {
            matches.any { it.status == "blocked" } -> "blocked"
            matches.any { it.status == "approved" } -> "approved"
            matches.any { it.status == "pending" } -> "pending"
            else -> "unreviewed"
        }
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
