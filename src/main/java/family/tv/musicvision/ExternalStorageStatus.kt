/*
 * Result of ExternalStorageRules.assess, with the label filled in by ExternalMusicStore.status.
 */
package family.tv.musicvision

data class ExternalStorageStatus(
    val configured: Boolean,
    val connected: Boolean,
    val indexedTracks: Int,
    val privateIndexKept: Boolean,
    val message: String,
    val label: String = ""
)
