/*
 * Holds a track's path and its size in bytes.
 */
package family.tv.musicvision

data class IndexedTrack(
    val path: String,
    val sizeBytes: Long,
)
