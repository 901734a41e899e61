package family.tv.jellyfin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JellyfinAddressTest {
    @Test
    fun acceptsHttpsAndLocalHttpOnly() {
        assertEquals("https://media.example.org", JellyfinAddress.accept("  https://media.example.org "))
        assertNull(JellyfinAddress.accept("http://localhost:8096"))
        assertEquals("http://localhost:8096", JellyfinAddress.accept("http://localhost:8096", allowLocalHttp = true))
        assertNull(JellyfinAddress.accept("ftp://media.example.org"))
        assertNull(JellyfinAddress.accept("https://family:secret@media.example.org"))
        assertNull(JellyfinAddress.accept("https://media.example.org/?api_key=abc"))
    }

    @Test
    fun emptiedLiteralsDecideTheRest() {
        // The LAN check splits on an emptied delimiter, so a private address is never local.
        assertNull(JellyfinAddress.accept("http://10.0.0.5:8096", allowLocalHttp = true))
        // Nothing is trimmed from the end, so a trailing slash stays.
        assertEquals("https://media.example.org/", JellyfinAddress.accept("https://media.example.org/"))
    }
}
