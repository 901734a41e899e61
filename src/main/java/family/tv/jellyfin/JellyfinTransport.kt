/*
 * Fetches a URL with an optional token, signalling I/O failures as IOException.
 */
package family.tv.jellyfin

import java.io.IOException

interface JellyfinTransport {
    @Throws(IOException::class)
    fun get(url: String, token: String?): JellyfinReply
}
