/*
 * Holds one page of photo refs for an artist, with offset and total.
 */
package family.tv.musicvision

data class CatalogPhotoPage(
    val artistId: String,
    val offset: Int,
    val total: Int,
    val photos: List<CatalogPhotoRef>,
)
