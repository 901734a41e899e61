// Stand-in for a Jellyfin media server: plain HTTP on a loopback port, with the users and videos shipped beside it.
package standin.jellyfin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class JellyfinStandin(library: String) {
    private class User(val id: String, val name: String, val password: String, val admin: Boolean)
    private class Video(val id: String, val json: JSONObject)

    private val dir = File("stubs/standin/jellyfin")
    private val users = JSONArray(File(dir, "users.json").readText()).let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }
            .map { User(UUID.randomUUID().toString().replace("-", ""), it.getString("name"), it.getString("password"), it.getBoolean("admin")) }
    }
    private val videos = JSONArray(File(dir, "videos.json").readText()).let { list ->
        (0 until list.length()).map { Video(UUID.randomUUID().toString().replace("-", ""), list.getJSONObject(it)) }
    }
    private val viewId = UUID.randomUUID().toString().replace("-", "")
    private val views = JSONObject().put("Items", JSONArray().put(JSONObject().put("Name", library).put("Id", viewId).put("CollectionType", "musicvideos")))
    private val sessions = ConcurrentHashMap<String, User>()

    /** Every request as "METHOD path?query", with "+token" when it carried a live session. */
    val seen = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 16).apply {
        createContext("/") { exchange -> exchange.use { runCatching { answer(it) }.onFailure { _ -> send(it, 500, "text/plain", ByteArray(0)) } } }
        executor = Executors.newFixedThreadPool(4) { Thread(it, "standin-jellyfin").apply { isDaemon = true } }
        start()
    }
    val address = "http://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    /** Signs [name] in as the app would, for a test that needs a live session: the token and the user id. */
    fun session(name: String): Pair<String, String> {
        val user = users.first { it.name == name }
        return UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user } to user.id
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8").lowercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val token = Regex("Token=\"([^\"]*)\"").find(exchange.requestHeaders.getFirst("Authorization").orEmpty())?.groupValues?.get(1)
        val user = token?.let(sessions::get)
        seen += "${exchange.requestMethod} $path${exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty()}${if (user != null) " +token" else ""}"
        val parts = path.trim('/').split('/')
        when {
            exchange.requestMethod == "POST" && path == "/Users/AuthenticateByName" -> signIn(exchange)
            parts.size == 4 && parts[0] == "Items" && parts[2] == "Images" && parts[3] == "Primary" -> image(exchange, parts[1], query["maxwidth"]?.toIntOrNull())
            user == null -> send(exchange, 401, "text/plain", "Unauthorized".toByteArray())
            parts.size == 3 && parts[0] == "Users" && parts[1] == user.id && parts[2] == "Views" -> json(exchange, views)
            parts.size == 3 && parts[0] == "Users" && parts[1] == user.id && parts[2] == "Items" -> json(exchange, items(query["parentid"]))
            exchange.requestMethod == "POST" && parts.size == 3 && parts[0] == "Items" && parts[2] == "PlaybackInfo" -> playbackInfo(exchange, parts[1])
            parts.size == 3 && parts[0] == "Videos" && parts[2] == "stream" -> stream(exchange, parts[1])
            else -> send(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    private fun signIn(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        val name = body?.optString("Username").orEmpty()
        if (body == null || name.isBlank()) return send(exchange, 400, "text/plain", "Bad request".toByteArray())
        // The secret is the value sent beside the user name, under whatever key the client uses.
        val secrets = body.keys().asSequence().filter { it != "Username" }.map { body.optString(it) }.toList()
        val user = users.firstOrNull { it.name.equals(name, true) && it.password in secrets }
            ?: return send(exchange, 401, "text/plain", "Error processing request.".toByteArray())
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user
        json(exchange, JSONObject()
            .put("User", JSONObject().put("Name", user.name).put("Id", user.id).put("Policy", JSONObject().put("IsAdministrator", user.admin)))
            .put("AccessToken", token).put("ServerId", viewId))
    }

    private fun items(parent: String?): JSONObject {
        val list = JSONArray()
        if (parent == viewId) videos.forEach { video ->
            list.put(JSONObject().put("Id", video.id).put("Name", video.json.getString("name")).put("Type", video.json.getString("type"))
                .put("Genres", video.json.getJSONArray("genres")).put("RunTimeTicks", video.json.getLong("seconds") * 10_000_000)
                .put("ImageTags", JSONObject().put("Primary", video.id.take(8))))
        }
        return JSONObject().put("Items", list).put("TotalRecordCount", list.length())
    }

    private fun playbackInfo(exchange: HttpExchange, id: String) {
        if (videos.none { it.id == id }) return send(exchange, 404, "text/plain", ByteArray(0))
        json(exchange, JSONObject().put("MediaSources", JSONArray().put(JSONObject().put("Id", id).put("Container", "mp4")
            .put("SupportsDirectPlay", true).put("SupportsDirectStream", true).put("SupportsTranscoding", true)
            .put("TranscodingUrl", "/Videos/$id/master.m3u8?MediaSourceId=$id")))
            .put("PlaySessionId", UUID.randomUUID().toString().replace("-", "")))
    }

    /** The video's bytes: an MP4 file-type box, then filler up to its listed size; byte ranges honoured. */
    private fun stream(exchange: HttpExchange, id: String) {
        val video = videos.firstOrNull { it.id == id } ?: return send(exchange, 404, "text/plain", ByteArray(0))
        val file = ByteArray(video.json.getInt("bytes"))
        byteArrayOf(0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte(),
            'i'.code.toByte(), 's'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte()).copyInto(file)
        val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) return send(exchange, 200, "video/mp4", file)
        val start = range.groupValues[1].toInt().coerceAtMost(file.size)
        val end = (range.groupValues[2].toIntOrNull() ?: (file.size - 1)).coerceAtMost(file.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${file.size}")
        send(exchange, 206, "video/mp4", file.copyOfRange(start, end + 1))
    }

    /** A poster in the video's own colour, [maxWidth] wide at 16:9. */
    private fun image(exchange: HttpExchange, id: String, maxWidth: Int?) {
        if (videos.none { it.id == id }) return send(exchange, 404, "text/plain", ByteArray(0))
        val width = (maxWidth ?: 640).coerceIn(16, 640)
        val picture = BufferedImage(width, width * 9 / 16, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(id.hashCode() or 0x404040); fillRect(0, 0, picture.width, picture.height); dispose() }
        send(exchange, 200, "image/png", ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray())
    }

    private fun json(exchange: HttpExchange, body: JSONObject) =
        send(exchange, 200, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
