/*
 * Holds the rules used by ExternalMusicStore: preference keys, the index file path, audio
 * detection by extension, path joining during the scan, and the mapping of URI, readability and
 * index state to a status with a user message.
 */
package family.tv.musicvision

import java.util.Locale

/**
 * Policy for external music storage.
 */
object ExternalStorageRules {
    const val modifiesExternalFiles = false
    const val privateIndexRelativePath = "musicvision/external-index.json"
    const val PREF_URI = "musicvision.externalTreeUri"
    const val PREF_LABEL = "musicvision.externalTreeLabel"

    val audioExtensions = setOf(
        "mp3", "flac", "m4a", "aac", "ogg", "wav", "opus", "wma"
    )

    fun isAudioFileName(name: String): Boolean {
        val base = name.substringAfterLast('/').substringAfterLast('\\').trim()
        val dot = base.lastIndexOf('.')
        // Rejects names with no dot, only a leading dot or a trailing dot. ".mp3" and "song."
        // fail, while "a.MP3" passes because the extension is lowercased.
        if (dot <= 0 || dot == base.lastIndex) return false
        return base.substring(dot + 1).lowercase(Locale.ROOT) in audioExtensions
    }

    fun childPath(parent: String, name: String): String {
        val cleanName = name.trim().trim('/')
        return when {
            // A blank name leaves the parent unchanged, and "a" plus "/b/" gives "a/b".
            cleanName.isBlank() -> parent
            parent.isBlank() -> cleanName
            else -> "$parent/$cleanName"
        }
    }

    fun assess(
        hasUri: Boolean,
        readable: Boolean,
        indexedCount: Int,
        privateCopyExists: Boolean
    ): ExternalStorageStatus {
        val availableNow = hasUri && readable
        // The order matters: a readable URI wins, and a stored but unreadable URI is reported
        // before a kept index.
        val message = when {
            availableNow -> "Folder connected. Private index with $indexedCount tracks. Read only."
            hasUri && privateCopyExists -> "Drive disconnected or permission missing. Private index kept ($indexedCount tracks). Reading paused."
            hasUri -> "Drive disconnected or permission missing. Reading paused."
            privateCopyExists -> "No folder selected. Private index kept ($indexedCount tracks)."
            else -> "No folder selected. Choose a USB folder in read-only mode."
        }
        return ExternalStorageStatus(
            configured = hasUri,
            connected = availableNow,
            indexedTracks = indexedCount,
            privateIndexKept = privateCopyExists,
            message = message
        )
    }
}
