/*
 * Looks up a nullable song visual by artist and title.
 */
package family.tv.musicvision

import java.io.UnsupportedEncodingException

fun interface VideoVisualSource {
    @Throws(UnsupportedEncodingException::class)
    fun lookupVideo(artist: String, title: String): SongVisual?
}
