package family.tv.jellyfin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/** Plain requests to the signed-in Jellyfin server; the credential rides in the Authorization header. */
internal object JellyfinHttp : JellyfinTransport {
    fun open(url: String, auth: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = false
            setRequestProperty("Authorization", auth)
        }

    private fun reply(connection: HttpURLConnection): JellyfinReply {
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        connection.disconnect()
        return JellyfinReply(code, body)
    }

    fun post(url: String, body: String, auth: String): JellyfinReply {
        val connection = open(url, auth)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        return reply(connection)
    }

    override fun get(url: String, token: String?): JellyfinReply =
        reply(open(url, JellyfinLog.authorization(token.orEmpty(), "family-tv")))

    /** Reads the status, the type and the first bytes of a stream without fetching the rest. */
    fun peek(url: String, auth: String): JellyfinPeek {
        val connection = open(url, auth)
        connection.setRequestProperty("Range", "bytes=0-63")
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val type = connection.contentType.orEmpty()
        val prefix = stream?.use { String(it.readNBytes(64), Charsets.ISO_8859_1) }.orEmpty()
        connection.disconnect()
        return JellyfinPeek(code, type, prefix)
    }
}

/** The decoded image at [url], or null when the server gives none. */
fun loadJellyfinThumb(url: String, auth: String): Bitmap? {
    val connection = JellyfinHttp.open(url, auth)
    return try {
        if (connection.responseCode != 200) null else connection.inputStream.use(BitmapFactory::decodeStream)
    } finally {
        connection.disconnect()
    }
}

/** The videos of the library view, listed with the user's token. */
internal fun loadVideos(server: String, userId: String, token: String): List<JellyfinMedia> {
    val views = JellyfinHttp.get("$server/Users/$userId/Views", token)
    val view = JellyfinCatalog.viewId(views.body)
    if (views.code !in 200..299 || view.isBlank()) return emptyList()
    val items = JellyfinHttp.get("$server/Users/$userId/Items?ParentId=$view&Recursive=true&Fields=Genres", token)
    return if (items.code in 200..299) JellyfinCatalog.media(items.body) else emptyList()
}
