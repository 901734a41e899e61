/*
 * Pairs an artist name with its list of photos.
 */
package family.tv.musicvision

data class PhotoArtist(val name: String, val photos: List<PhotoItem>)
