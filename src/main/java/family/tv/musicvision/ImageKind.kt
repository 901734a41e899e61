/*
 * Plain enum of image categories, with no fields or behaviour of its own.
 */
package family.tv.musicvision

enum class ImageKind { RELEASE, ARTIST, PERFORMANCE, AMBIENT }
