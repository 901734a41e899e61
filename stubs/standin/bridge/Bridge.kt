// Stand-in for the LAN video bridge the TV video search pairs with: /tv/pair, /tv/search and /tv/save on 127.0.0.1:8767.
package standin.bridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Bridge {
    const val PORT = 8767

    /** The 6-digit code the bridge shows, made at start; pairing must send it. */
    val code = "%06d".format(SecureRandom().nextInt(1_000_000))
    /** Bodies received on /tv/save, in order. */
    val saved = CopyOnWriteArrayList<JSONObject>()
    private val tokens = CopyOnWriteArrayList<String>()
    private val videos: JSONArray by lazy { JSONArray(File("stubs/standin/bridge/videos.json").readText()) }
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/tv/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newFixedThreadPool(2) { Thread(it, "bridge").apply { isDaemon = true } }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        if (exchange.requestMethod != "POST" || body == null) return reply(exchange, 400, JSONObject().put("message", "Bad request."))
        val path = exchange.requestURI.path
        if (path == "/tv/pair") {
            if (body.optString("code") != code) return reply(exchange, 403, JSONObject().put("message", "Wrong pairing code."))
            val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            tokens += token
            return reply(exchange, 200, JSONObject().put("token", token))
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (bearer !in tokens) return reply(exchange, 401, JSONObject().put("message", "Not linked."))
        when (path) {
            "/tv/search" -> reply(exchange, 200, search(body.optString("text"), body.optString("mode"), body.optInt("limit", 10)))
            "/tv/save" -> {
                saved += body
                reply(exchange, 200, JSONObject().put("message", "Saved to My Library: ${body.optString("artist")} — ${body.optString("song")}."))
            }
            else -> reply(exchange, 404, JSONObject().put("message", "Unknown path."))
        }
    }

    // Artist mode matches the artist, song mode the song or title, live mode live videos of the artist.
    private fun search(text: String, mode: String, limit: Int): JSONObject {
        val words = text.lowercase().split(' ').filter { it.isNotBlank() }
        val results = JSONArray()
        for (i in 0 until videos.length()) {
            val video = videos.getJSONObject(i)
            val haystack = when (mode) {
                "song" -> video.optString("song") + " " + video.optString("title")
                else -> video.optString("artist")
            }.lowercase()
            if (mode == "live" && video.optString("variant") != "live") continue
            if (words.all { it in haystack } && results.length() < limit) results.put(video)
        }
        return JSONObject().put("results", results).put("message", if (results.length() == 0) "No videos for \"$text\"." else "${results.length()} videos.")
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
