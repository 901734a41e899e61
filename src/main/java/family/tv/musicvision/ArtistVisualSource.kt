/*
 * Single-method lookup of artwork images by artist name, which lambdas can implement.
 */
package family.tv.musicvision

import java.io.UnsupportedEncodingException

fun interface ArtistVisualSource {
    @Throws(UnsupportedEncodingException::class, InterruptedException::class)
    fun lookupArtist(name: String): List<ArtworkImage>
}
