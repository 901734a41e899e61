/*
 * Plain enum of identification methods, with no fields or behaviour of its own.
 */
package family.tv.musicvision

enum class IdentificationMethod { ICY, ID3, HLS, MEDIA3, ACOUSTIC }
