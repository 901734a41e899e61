/*
 * Imports a station-logo package into app storage and answers per-station logo decisions from it.
 * The package is either a bare JSON library or a ZIP holding station-logos.json plus images under
 * files/. importDocument reads a picked document under a size cap and passes the bytes to
 * importBytes. importBytes decodes and sanitizes the package, checks that approved local logos
 * have files, writes the images and then a merged library, and rolls back on failure. decision
 * caches the parsed library keyed by the library file's modification time, and each import resets
 * that key. Paths from packages and URLs pass through localRef, safeRelative and safeFile before
 * touching disc.
 */
package family.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream

/** Imports and locally hosts reviewed station logos. */
object StationLogoStore {
    /**
     * Per-image cap for entries inside a ZIP package.
     */
    const val MAX_IMAGE_BYTES = 1_500_000
    /**
     * Caps both the size of a picked document and the summed uncompressed size of all ZIP entries.
     */
    private const val MAX_BYTES = 32_000_000
    /**
     * Directory entries count towards this limit too.
     */
    private const val MAX_ENTRIES = 200
    private val imageExtensions = setOf("jpg", "jpeg", "png", "", "gif")
    /**
     * Returned for every rejected or failed import, so callers see a single failure message.
     */
    const val UNCHANGED =
        "Station logos were not imported. The previous station logos are unchanged."

    /**
     * Image bytes are keyed by their path inside the package, for example "files/a.png".
     */
    private data class ParsedPackage(val library: StationLogoLibrary, val files: Map<String, ByteArray>)

    fun directory(context: Context): File =
        File(context.filesDir, "musicvision/station-logos")

    fun read(directory: File): StationLogoLibrary {
        val file = File(directory, "station-logos.json")
        /**
         * A missing or unparsable library file yields an empty library rather than an error.
         */
        if (!file.isFile) return StationLogoLibrary()
        return StationLogoPolicy.parse(file.readText()) ?: StationLogoLibrary()
    }

    /**
     * Long.MIN_VALUE means nothing is loaded yet; it differs from the 0 used for a missing file,
     * so the first decision call reads from disc.
     */
    @Volatile private var cachedStamp = Long.MIN_VALUE
    @Volatile private var cached = StationLogoLibrary()

    /** The published decision for one station, read from disc only when the library has changed. */
    fun decision(context: Context, id: String): StationLogoDecision? {
        val file = File(directory(context), "station-logos.json")
        // A missing file gives stamp 0, so a deleted library is reloaded once as empty and then
        // served from the cache.
        val stamp = if (file.isFile) file.lastModified() else 0
        if (stamp != cachedStamp) {
            cached = read(directory(context))
            cachedStamp = stamp
        }
        return cached.decision(id)
    }

    /** The stored decision for a station, without touching the disc. */
    fun cached(id: String): StationLogoDecision? =
        if (cachedStamp == Long.MIN_VALUE) null else cached.decision(id)

    fun localFile(context: Context, url: String): File? =
        localFile(directory(context), url)

    /**
     * Only references that localRef recognises resolve; the file must also lie inside directory
     * and be non-empty.
     */
    fun localFile(directory: File, url: String): File? {
        val relative = localRef(url) ?: return null
        val file = safeFile(directory, relative) ?: return null
        return file.takeIf { it.isFile && it.length() > 0 }
    }

    fun importDocument(context: Context, uri: Uri): String {
        // A failure to persist the grant is ignored and the read is still attempted.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // This return leaves importDocument itself, so an oversized document is
                    // refused before anything is written.
                    if (output.size() + count > MAX_BYTES) return UNCHANGED
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        }.getOrNull()
        // A null stream, a read error and an empty document all end here.
        if (bytes == null || bytes.isEmpty()) return UNCHANGED
        // Resetting the stamp makes the next decision call reread the library written by this
        // import.
        return importBytes(directory(context), bytes).also { cachedStamp = Long.MIN_VALUE }
    }

    fun importBytes(directory: File, bytes: ByteArray): String {
        val parsed = decode(bytes) ?: return UNCHANGED
        val clean = StationLogoPolicy.sanitize(parsed.library)
        // Rejects before any write if an approved station points at a local logo found neither in
        // the package nor already on disc.
        if (!filesReady(directory, clean, parsed.files)) return UNCHANGED
        val libraryFile = File(directory, "station-logos.json")
        // The old library bytes and the prior content of each overwritten image are kept so the
        // catch block can restore them.
        val oldLibrary = if (libraryFile.isFile) libraryFile.readBytes() else null
        val changed = mutableMapOf<String, ByteArray?>()
        return try {
            directory.mkdirs()
            // The library is written only after all images, so it never names an image from this
            // package that has not been stored yet.
            for ((name, content) in parsed.files) {
                val destination = safeFile(directory, name) ?: error("path")
                // A null entry records that the file did not exist before, so rollback deletes it.
                changed[name] = if (destination.isFile) destination.readBytes() else null
                writeAtomically(destination, content)
            }
            // The sanitized import is merged into what is currently stored rather than replacing
            // it.
            val merged = StationLogoPolicy.merge(read(directory), clean)
            writeAtomically(libraryFile, StationLogoPolicy.write(merged).toByteArray(Charsets.UTF_8))
            // The counts come from rereading what was written; for example, two approved stations
            // with one and two blocked addresses give "Approved 2. Blocked addresses 3."
            val stored = read(directory)
            val approved = stored.stations.count { it.manualStatus == "approved" }
            val blocked = stored.stations.sumOf { it.blocked.size }
            "Station logos saved privately. Approved $approved. Blocked addresses $blocked. " +
                "The selected file was not modified. The television picture has not been checked."
        } catch (e: Exception) {
            // Rollback errors are swallowed, so restoration is best effort, and UNCHANGED is
            // returned either way.
            runCatching {
                if (oldLibrary == null) libraryFile.delete() else writeAtomically(libraryFile, oldLibrary)
                for ((name, content) in changed) {
                    val destination = safeFile(directory, name) ?: continue
                    if (content == null) destination.delete() else writeAtomically(destination, content)
                }
            }
            UNCHANGED
        }
    }

    private fun decode(bytes: ByteArray): ParsedPackage? {
        // Anything not starting with the ZIP signature "PK" is parsed as a UTF-8 JSON library that
        // has no images.
        if (bytes.size <= 3 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            val library = StationLogoPolicy.parse(bytes.toString(Charsets.UTF_8)) ?: return null
            return ParsedPackage(library, emptyMap())
        }
        var library: StationLogoLibrary? = null
        val files = linkedMapOf<String, ByteArray>()
        var total = 0
        var entries = 0
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entries += 1
                    if (entries > MAX_ENTRIES) return null
                    val name = entry.name.replace('\\', '/').trimStart(*charArrayOf())
                    // A photo-policy.json entry rejects the whole package.
                    if (name == "photo-policy.json") return null
                    // Directory entries carry no data; they are only checked for a safe path and
                    // skipped.
                    if (name.isBlank() || name.endsWith("/")) {
                        if (!safeRelative(name.removeSuffix("/"))) return null
                        zip.closeEntry()
                        continue
                    }
                    // The library entry may be up to 1,000,000 bytes, and each other entry up to
                    // MAX_IMAGE_BYTES.
                    val limit = if (name == "station-logos.json")
                        1_000_000 else MAX_IMAGE_BYTES
                    val data = zip.readLimited(limit) ?: return null
                    total += data.size
                    // The total counts uncompressed bytes, so a small archive that expands past
                    // MAX_BYTES is refused.
                    if (total > MAX_BYTES) return null
                    when {
                        name == "station-logos.json" -> {
                            // A second library entry rejects the package, as does a repeated image
                            // path below.
                            if (library != null) return null
                            library = StationLogoPolicy.parse(data.toString(Charsets.UTF_8)) ?: return null
                        }
                        // Only paths under files/ that pass imageFile are kept; any other entry
                        // rejects the package.
                        name.startsWith("files/") && imageFile(name, data) -> {
                            if (files.containsKey(name)) return null
                            files[name] = data
                        }
                        else -> return null
                    }
                    zip.closeEntry()
                }
            }
        } catch (e: Exception) {
            return null
        }
        // A ZIP without station-logos.json is refused even if it holds images.
        return library?.let { ParsedPackage(it, files) }
    }

    private fun filesReady(
        directory: File,
        library: StationLogoLibrary,
        files: Map<String, ByteArray>
    ): Boolean = library.stations.all { decision ->
        val relative = localRef(decision.manualLogo) ?: return@all true
        decision.manualStatus != "approved" ||
            files.containsKey(relative) || localFile(directory, relative) != null
    }

    private fun imageFile(name: String, data: ByteArray): Boolean {
        // The content must match its extension's signature, so a .png must begin with 0x89 'P' 'N'
        // 'G', and a renamed file of another type fails.
        if (!safeRelative(name) || data.isEmpty()) return false
        val extension = name.substringAfterLast('.', "").lowercase()
        if (extension !in imageExtensions) return false
        return when (extension) {
            "jpg", "jpeg" -> data.size > 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte()
            "png" -> data.size > 8 && data[0] == 0x89.toByte() && data[1] == 'P'.code.toByte() &&
                data[2] == 'N'.code.toByte() && data[3] == 'G'.code.toByte()
            "" -> data.size > 12 && data[0] == 'R'.code.toByte() && data[8] == 'W'.code.toByte() &&
                data[9] == 'E'.code.toByte()
            "gif" -> data.size > 6 && data[0] == 'G'.code.toByte() && data[1] == 'I'.code.toByte() &&
                data[2] == 'F'.code.toByte()
            else -> false
        }
    }

    private fun localRef(url: String): String? {
        val value = when {
            url.startsWith("stationlogo://") -> url.removePrefix("stationlogo://")
            url.startsWith("files/") -> url
            else -> return null
        }.replace('\\', '/').trimStart(*charArrayOf())
        return value.takeIf { safeRelative(it) }
    }

    private fun safeRelative(name: String): Boolean {
        // Absolute paths, parent steps and any colon, as in a scheme or a drive letter, are
        // refused.
        if (name.isBlank() || name.contains("..") || name.startsWith("/") || name.contains(':')) return false
        return name.split(*charArrayOf()).all { it.isNotBlank() && Regex("").matches(it) }
    }

    private fun safeFile(directory: File, relative: String): File? {
        if (!safeRelative(relative)) return null
        val root = directory.canonicalFile
        val file = File(root, relative).canonicalFile
        // The canonical path must lie strictly below the root, so a resolved link leading outside,
        // or to the root itself, gives null.
        return file.takeIf { it.path.startsWith(root.path + File.separator) }
    }

    private fun java.io.InputStream.readLimited(limit: Int): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            // A stream of exactly limit bytes is accepted; one byte more gives null.
            if (output.size() + count > limit) return null
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        // The staging file sits beside the target, so the rename stays within one directory.
        val staging = File(target.parentFile, target.name + ".tmp")
        staging.writeBytes(bytes)
        // If the rename fails, the target is written directly and the staging file is removed.
        if (!staging.renameTo(target)) {
            target.writeBytes(bytes)
            staging.delete()
        }
    }
}
