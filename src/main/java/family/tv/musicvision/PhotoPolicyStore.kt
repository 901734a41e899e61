package family.tv.musicvision

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Owns the private copy of the owner's photo policy. An import is parsed and merged with the
 * stored policy before it replaces the previous file.
 */
object PhotoPolicyStore {
    private const val FILE_NAME = "photo-policy.json"
    private const val UNCHANGED = "Photo policy was not imported. The previous policy is unchanged."

    fun directory(context: Context): File = File(context.filesDir, "musicvision/photo-policy")

    fun read(context: Context): PhotoLibrary {
        val file = File(directory(context), FILE_NAME)
        if (!file.isFile) return PhotoLibrary()
        return runCatching { PhotoPolicy.parse(file.readText()) }.getOrNull() ?: PhotoLibrary()
    }

    fun importDocument(context: Context, uri: Uri): String {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return UNCHANGED
        val incoming = PhotoPolicy.parse(bytes.decodeToString()) ?: return UNCHANGED
        val merged = PhotoPolicy.merge(read(context), incoming)
        val directory = directory(context).also(File::mkdirs)
        val temporary = File(directory, "$FILE_NAME.tmp")
        temporary.writeText(PhotoPolicy.write(merged))
        val destination = File(directory, FILE_NAME)
        if (destination.exists() && !destination.delete() || !temporary.renameTo(destination)) {
            temporary.delete()
            return UNCHANGED
        }
        return "Photo policy saved privately. ${merged.artists.size} artists, ${merged.artists.sumOf { it.photos.size }} photos."
    }

    /** The stored picture behind a photopolicy:// URL, or null when it is missing. */
    fun localFile(context: Context, url: String): File? {
        if (!url.startsWith(PhotoPolicy.LOCAL_PREFIX)) return null
        val relative = url.removePrefix(PhotoPolicy.LOCAL_PREFIX)
        return File(directory(context), relative).takeIf { it.isFile && it.length() > 0 }
    }
}
