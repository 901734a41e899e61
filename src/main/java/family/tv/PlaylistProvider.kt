/*
 * Adapts raw M3U playlist text into channels by parsing it.
 */
package family.tv

class PlaylistProvider(private val text: String) : ProviderAdapter {
    override suspend fun channels(): List<Channel> = M3u.parse(text)
}
