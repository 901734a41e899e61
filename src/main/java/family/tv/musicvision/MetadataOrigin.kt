/*
 * Enumerates the sources a piece of song metadata can come from.
 */
package family.tv.musicvision

enum class MetadataOrigin {
    STREAM,
    PLAYER,
    ACOUSTIC
}
