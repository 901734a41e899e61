// Stand-in for the Radio Browser directory (*.api.radio-browser.info): /json/stations/search, byuuid and byurl over the station list beside it; and SomaFM's streams.
package standin.radio

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import standin.Front

object RadioDirectory {
    /** The shipped station list; each row is a directory row plus its "songs". */
    val stations: MutableList<JSONObject> by lazy {
        val rows = JSONArray(File(Front.dir(), "radio/stations.json").readText())
        (0 until rows.length()).mapTo(java.util.concurrent.CopyOnWriteArrayList()) { rows.getJSONObject(it) }
    }

    /** Serves the directory, the station streams and their logos through the front door. */
    fun start() {
        Front.route("*.api.radio-browser.info", HttpHandler { exchange ->
            val path = exchange.requestURI.rawPath
            when {
                path.startsWith("/stream/") -> StationStreams.serve(exchange, station(path.substringAfterLast('/')))
                path.startsWith("/logo/") -> StationStreams.logo(exchange, station(path.substringAfterLast('/').removeSuffix(".png")))
                path == "/json/stations/search" -> json(exchange, search(query(exchange.requestURI.rawQuery)))
                path.startsWith("/json/stations/byuuid/") -> json(exchange, stations.filter { it.getString("stationuuid") == path.substringAfterLast('/') })
                path.startsWith("/json/stations/byurl/") -> {
                    val url = URLDecoder.decode(path.removePrefix("/json/stations/byurl/"), "UTF-8")
                    json(exchange, stations.filter { it.getString("url") == url || it.getString("url_resolved") == url })
                }
                else -> { exchange.sendResponseHeaders(404, -1); exchange.close() }
            }
        })
        Front.route("ice5.somafm.com", HttpHandler(::soma))
    }

    /** SomaFM's own streams (`ice5.somafm.com/<channel>-128-mp3`), which the app's bundled stations name; they play the list's songs. */
    private fun soma(exchange: HttpExchange) = StationStreams.serve(exchange, JSONObject()
        .put("name", "SomaFM " + exchange.requestURI.rawPath.trim('/').removeSuffix("-128-mp3")).put("lastcheckok", 1)
        .put("songs", JSONArray(stations.flatMap { row -> row.getJSONArray("songs").let { songs -> (0 until songs.length()).map(songs::getString) } })))

    private fun station(id: String): JSONObject? = stations.firstOrNull { it.getString("stationuuid") == id }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** Filters and pages the list as the directory does for the parameters the app sends. */
    fun search(q: Map<String, String>): List<JSONObject> {
        val rows = stations.filter { row ->
            (q["hidebroken"] != "true" || row.optInt("lastcheckok") == 1) &&
                matches(row.optString("countrycode"), q["countrycode"], true) &&
                matches(row.optString("state"), q["state"], q["stateExact"] == "true") &&
                matches(row.optString("name"), q["name"], q["nameExact"] == "true") &&
                matches(row.optString("language"), q["language"], false) &&
                (q["tag"].isNullOrBlank() || row.optString("tags").split(',').any { it.trim().equals(q["tag"]!!.trim(), true) })
        }.let { list -> if (q["order"] == "votes") list.sortedBy { it.optInt("votes") } else list }
            .let { if (q["reverse"] == "true") it.reversed() else it }
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: 100_000
        return rows.drop(offset).take(limit)
    }

    private fun matches(value: String, wanted: String?, exact: Boolean) =
        wanted.isNullOrBlank() || if (exact) value.equals(wanted, true) else value.contains(wanted, true)

    private fun json(exchange: HttpExchange, rows: List<JSONObject>) {
        val body = JSONArray(rows.map { JSONObject(it.toString()).apply { remove("songs") } }).toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
