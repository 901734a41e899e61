/*
 * Holds the artist list, empty by default, alongside a schema version that defaults to 1.
 */
package family.tv.musicvision

data class PhotoLibrary(
    val artists: List<PhotoArtist> = emptyList(),
    val schemaVersion: Int = 1
)
