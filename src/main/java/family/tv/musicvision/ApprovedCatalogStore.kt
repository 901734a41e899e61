/*
 * Keeps the approved catalog as JSON files in a musicvision folder under the app's files
 * directory: a current file, a last-good copy and a minimum-version watermark. Reads try the
 * current file first and fall back to last-good. `installEnvelope` checks an envelope with
 * `ApprovedCatalogVerifier` against the watermark, refuses versions below the installed one, then
 * writes through a temporary file before replacing current. After a successful install it raises
 * the watermark. `importCatalog` passes the text to `ApprovedCatalogImporter` and lays its message
 * over a fresh status.
 */
package family.tv.musicvision

import android.content.Context
import java.io.File
import kotlin.math.max
import org.json.JSONObject

object ApprovedCatalogStore {
    const val CURRENT_NAME = "approved-catalog.v3.json"
    const val LAST_GOOD_NAME = "approved-catalog.v3.last-good.json"
    const val MIN_VERSION_NAME = "approved-catalog.min-version"

    fun directory(filesDir: File): File = File(filesDir, "musicvision")

    /** Returns the installed catalog, or null when it is missing or unreadable. */
    fun readCurrent(filesDir: File): JSONObject? = readFile(File(directory(filesDir), CURRENT_NAME))

    fun readLastGood(filesDir: File): JSONObject? = readFile(File(directory(filesDir), LAST_GOOD_NAME))

    /** Read-only: verification already happened at install. Current, else last-good. */
    fun readVerifiedCache(filesDir: File): JSONObject? = readCurrent(filesDir) ?: readLastGood(filesDir)

    fun getCatalogStatus(context: Context): ApprovedCatalogStatus = ApprovedCatalogImporter.status(context.filesDir)

    /** Installs picked envelope text ([origin] names where it came from); the status after it carries the user message. */
    fun importCatalog(context: Context, text: String?, origin: String): ApprovedCatalogStatus {
        // Null or blank text never reaches the importer, so nothing on disk changes; otherwise the
        // importer's returned text becomes the message.
        val message = if (text.isNullOrBlank()) {
            "Import failed ($origin). Could not read the selected file. Previous catalog unchanged."
        } else ApprovedCatalogImporter.importText(context.filesDir, text)
        // The status is re-read after the import, so it describes whatever catalog is now on disk,
        // with only the message replaced.
        return getCatalogStatus(context).copy(message = message)
    }

    fun minAcceptedVersion(filesDir: File): Int =
        File(directory(filesDir), MIN_VERSION_NAME).run {
            // A missing file or non-numeric content gives 1. For example, "7\n" trims to 7, while
            // "abc" falls back to 1.
            runCatching { readText().trim().toInt() }.getOrDefault(1)
        }

    fun setMinAcceptedVersion(filesDir: File, version: Int) {
        val directory = directory(filesDir)
        directory.mkdirs()
        File(directory, MIN_VERSION_NAME).writeText(version.toString())
    }

    /** Envelope is untrusted: verify, reject older versions, apply revocations, keep last-good. */
    fun installEnvelope(filesDir: File, envelopeText: String): ApprovedCatalogInstall {
        // This is read before any file changes, so every rejection reports the catalog still in
        // use. That may be the last-good copy when current is missing or unparsable.
        val previous = readVerifiedCache(filesDir)
        val minAccepted = minAcceptedVersion(filesDir)
        val result = ApprovedCatalogVerifier.verify(
            envelopeText = envelopeText,
            minCatalogVersion = minAccepted,
        )
        if (!result.ok || result.catalog == null) {
            return ApprovedCatalogInstall(
                accepted = false,
                reason = result.reason,
                catalogVersion = previous?.optInt("catalogVersion") ?: 0,
                entryCount = previous?.optInt("entryCount") ?: 0,
            )
        }
        // An older verified catalog never overwrites a newer one.
        val previousVersion = previous?.optInt("catalogVersion") ?: 0
        // Equal versions pass. With version 5 installed, an incoming 5 reinstalls and an incoming
        // 4 is refused. With no previous catalog, any verified version passes this check.
        if (previous != null && result.catalogVersion < previousVersion) {
            return ApprovedCatalogInstall(
                accepted = false,
                reason = "catalog-version-too-old",
                catalogVersion = previousVersion,
                entryCount = previous.optInt("entryCount"),
            )
        }
        val sealed = ApprovedCatalogVerifier.applyRevocations(result.catalog)
        val directory = directory(filesDir)
        directory.mkdirs()
        val current = File(directory, CURRENT_NAME)
        val lastGood = File(directory, LAST_GOOD_NAME)
        val temporary = File(directory, "$CURRENT_NAME.tmp")
        // The new catalog goes to a temporary file first, so a failed write leaves current
        // untouched.
        temporary.writeText(sealed.toString())
        if (current.exists()) {
            // The old catalog is copied to last-good before it is deleted. If the rename below
            // fails, reads then fall back to this copy.
            current.copyTo(lastGood, overwrite = true)
        }
        if (current.exists() && !current.delete()) {
            // Could not retire the old set cleanly: keep the current set, install nothing.
            temporary.delete()
            return ApprovedCatalogInstall(
                accepted = false,
                reason = "kept-previous",
                catalogVersion = previousVersion,
                entryCount = previous?.optInt("entryCount") ?: 0,
            )
        }
        if (!temporary.renameTo(current)) {
            temporary.delete()
            return ApprovedCatalogInstall(
                accepted = false,
                reason = "kept-previous",
                catalogVersion = previousVersion,
                entryCount = previous?.optInt("entryCount") ?: 0,
            )
        }
        // Refresh last-good with the newly installed catalog.
        current.copyTo(lastGood, overwrite = true)
        // The watermark only rises. With 3 stored and version 5 installed, max gives 5.
        setMinAcceptedVersion(filesDir, max(minAccepted, result.catalogVersion))
        return ApprovedCatalogInstall(
            accepted = true,
            reason = "saved",
            catalogVersion = result.catalogVersion,
            entryCount = sealed.optInt("entryCount"),
        )
    }

    /**
     * The `isFile` check rules out missing paths and directories, and parse failures become null
     * instead of exceptions.
     */
    private fun readFile(file: File): JSONObject? {
        if (!file.isFile) {
            return null
        }
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }
}
