/*
 * Keeps one catalogue JSON file under the app's private files directory and reads it back as a
 * CatalogLibrary. `install` reports each outcome as a CatalogInstall: the acceptance flag, a
 * reason, and the library still in effect. `importDocument` reads text from a content Uri and
 * hands it to `install`. After an accepted import it seeds stored preferences and returns a
 * sentence for the user.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import family.tv.Store
import java.io.File
import org.json.JSONException

/**
 * Owns the private copy of the imported catalogue. Imports are parsed first, written to a
 * temporary file, and then replace the previous file.
 */
object CatalogStore {
  private const val FILE_NAME = "musicvision-catalog.json"

  fun directory(context: Context): File = File(context.filesDir, "musicvision")

  fun read(context: Context): CatalogLibrary? = read(directory(context))

  /**
   * A missing, unreadable or unparseable file all yield null, so a file that fails to parse counts
   * as no catalogue.
   */
  fun read(directory: File): CatalogLibrary? {
    val current = File(directory, FILE_NAME)
    if (!current.isFile) return null
    val text = runCatching { current.readText() }.getOrNull() ?: return null
    return (CatalogJson.parse(text) as? CatalogParse.Ready)?.library
  }

  @Throws(JSONException::class)
  fun install(directory: File, catalogueText: String): CatalogInstall {
    // The current catalogue is read before parsing, so a rejected import can still report what
    // remains installed.
    val previous = read(directory)
    val parsed = CatalogJson.parse(catalogueText)
    if (parsed !is CatalogParse.Ready) {
      return CatalogInstall(false, parsedReason(parsed), previous)
    }
    directory.mkdirs()
    val destination = File(directory, FILE_NAME)
    val temporary = File(directory, "$FILE_NAME.tmp")
    temporary.writeText(CatalogJson.write(parsed.library))
    // The old file is removed before the rename so the temporary copy has a free target. If that
    // removal fails, only the temporary file is discarded and the old catalogue stays.
    if (destination.exists() && !destination.delete()) {
      temporary.delete()
      return CatalogInstall(false, "kept-previous", previous)
    }
    // At this point the old file is already gone, so a failed rename leaves no catalogue on disk
    // until the write-back below.
    if (!temporary.renameTo(destination)) {
      temporary.delete()
      // The previous catalogue is written back here, and the directory is re-read to report what
      // actually remains.
      if (previous != null) runCatching { destination.writeText(CatalogJson.write(previous)) }
      return CatalogInstall(false, "kept-previous", read(directory))
    }
    return CatalogInstall(true, "saved", parsed.library)
  }

  @Throws(JSONException::class)
  fun importDocument(context: Context, uri: Uri): String {
    val text =
        runCatching {
              context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
                reader.readText()
              }
            }
            .getOrNull()
    // Null covers both a null stream and a thrown exception. The wording matches the rejection
    // message, so the user cannot tell the two apart.
    if (text == null) return "Catalog was not imported. The previous catalog is unchanged."
    val result = install(directory(context), text)
    val library = result.library
    if (result.accepted && library != null) {
      // Preferences are seeded only when the install was accepted and produced a library.
      CatalogPreferences.seedIfEmpty(Store(context).prefs, library.preferences)
      return "Catalog saved privately. ${library.videos.size} links. Nothing was written to the selected folder."
    }
    return "Catalog was not imported. The previous catalog is unchanged."
  }

  /**
   * The `when` has no `else`, so these two branches are every parse outcome. A rejection passes
   * its own reason through.
   */
  private fun parsedReason(parsed: CatalogParse): String = when (parsed) {
    is CatalogParse.Ready -> "saved"
    is CatalogParse.Rejected -> parsed.reason
  }
}
