/*
 * Holds one summary of the on-device approved catalog; with only `present` set, every count is
 * zero and the source is none, which describes a missing catalog.
 */
package family.tv.musicvision

data class ApprovedCatalogStatus(
    val present: Boolean,
    val catalogVersion: Int = 0,
    val entryCount: Int = 0,
    val eligibleCount: Int = 0,
    val preferredCount: Int = 0,
    val rockImportedCount: Int = 0,
    val pendingNormalizationCount: Int = 0,
    val ambiguousGroups: Int = 0,
    val libraryId: String = "",
    val source: String = "none",
    val offlineReady: Boolean = false,
    val message: String = "No approved catalog on this device.",
)
