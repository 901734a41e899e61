/*
 * Outcome of an install attempt: acceptance flag, reason, optional library.
 */
package family.tv.musicvision

data class CatalogInstall(val accepted: Boolean, val reason: String, val library: CatalogLibrary?)
