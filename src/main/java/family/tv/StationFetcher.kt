/*
 * Fetch hook that returns a FetchBody for a URL, throwing IO or URI errors.
 */
package family.tv

import java.io.IOException
import java.net.URISyntaxException

fun interface StationFetcher {
    @Throws(IOException::class, URISyntaxException::class)
    fun get(url: String): FetchBody
}
