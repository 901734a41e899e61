/*
 * Result of installing a catalog envelope: acceptance, reason code, version and entry count.
 */
package family.tv.musicvision

data class ApprovedCatalogInstall(
    val accepted: Boolean,
    val reason: String,
    val catalogVersion: Int = 0,
    val entryCount: Int = 0
)
