/*
 * Describes one photo by id, optional path and URL, and availability.
 */
package family.tv.musicvision

data class CatalogPhotoRef(
    val id: String,
    val path: String?,
    val url: String?,
    val availability: String,
)
