// Stand-in for the artwork services the app looks up (iTunes search, Deezer, MusicBrainz, TheAudioDB, Wikimedia Commons) and their image hosts.
package standin.artwork

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import standin.Front
import kotlin.random.Random

/** Answers from the small artist/song list in artists.json; fanart.tv is not served (the app holds no key). */
object ArtworkServices {
    private class Artist(val json: JSONObject) {
        val name: String = json.getString("name")
        val mbid: String = json.getString("mbid")
        val group = json.optString("type") == "Group"
        val slug = key(name).replace(' ', '-')
        val label = "$name (${if (group) "band" else "singer"})"
        fun list(field: String): List<Any> = json.optJSONArray(field)?.let { a -> List(a.length()) { a.get(it) } }.orEmpty()
        val songs get() = list("songs").map { it as JSONObject }
        val photos get() = list("photos").map { it as JSONObject }
        fun art(song: String? = null) = "https://is1-ssl.mzstatic.com/image/thumb/$slug/${song?.let { key(it).replace(' ', '-') + "/" }.orEmpty()}100x100bb.jpg"
        fun deezer(kind: String) = "https://e-cdns-images.dzcdn.net/images/$kind/$slug/1000x1000-000000-80-0-0.jpg"
        val thumb get() = "https://r2.theaudiodb.com/images/media/artist/thumb/$slug.jpg"
    }

    private val artists by lazy {
        val array = JSONArray(File(Front.dir(), "artwork/artists.json").readText())
        List(array.length()) { Artist(array.getJSONObject(it)) }
    }

    /** Every image the answers name (Apple's at any size) and every preview clip; the hosts hold nothing else. */
    private val held by lazy {
        artists.flatMap { a ->
            listOf(a.art(), a.deezer("artist"), a.deezer("cover"), a.thumb) + a.photos.map { commonsFile(it.getString("file")) } +
                a.songs.flatMap { s -> listOf(a.art(s.getString("title"))) + if (s.optBoolean("video")) listOf(preview(a, s)) else emptyList() }
        }.toSet()
    }

    /** Routes every host this stand-in serves through the front door. */
    fun start() {
        Front.route("itunes.apple.com", handler(::itunes))
        Front.route("api.deezer.com", handler(::deezer))
        Front.route("musicbrainz.org", handler(::musicBrainz))
        Front.route("theaudiodb.com", handler(::audioDb))
        Front.route("commons.wikimedia.org", handler(::commons))
        for (host in listOf("*.mzstatic.com", "*.dzcdn.net", "upload.wikimedia.org", "r2.theaudiodb.com")) {
            // Every held image is answered with a 48×48 noise PNG sent as image/png, whatever its
            // .jpg name or the size asked in an Apple path, whereas the real hosts send JPEG
            // pictures at the asked size.
            Front.route(host) { exchange -> if (holds(exchange)) send(exchange, image(exchange.requestURI.rawPath), "image/png") else notFound(exchange) }
        }
        // The preview clips the iTunes answers name: an MP4 header is all the player stand-in reads.
        Front.route("video-ssl.itunes.apple.com") { exchange ->
            if (holds(exchange)) send(exchange, byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray(), "video/mp4") else notFound(exchange)
        }
    }

    private fun holds(exchange: HttpExchange) = "https://${exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')}" +
        exchange.requestURI.rawPath.replace(Regex("/\\d+x\\d+bb\\.jpg$"), "/100x100bb.jpg") in held

    private fun notFound(exchange: HttpExchange) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
    }

    private fun videoId(a: Artist, s: JSONObject) = key(a.name + s.getString("title")).hashCode().toLong() and 0xffffff

    private fun preview(a: Artist, s: JSONObject) = "https://video-ssl.itunes.apple.com/preview/${videoId(a, s)}.m4v"

    private fun commonsFile(file: String) = "https://upload.wikimedia.org/wikipedia/commons/" + URLEncoder.encode(file.replace(' ', '_'), "UTF-8")

    private fun handler(answer: (path: String, query: Map<String, String>) -> JSONObject?) = HttpHandler { exchange ->
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = answer(exchange.requestURI.path, query)
        if (body == null) notFound(exchange) else send(exchange, body.toString().toByteArray(), "application/json")
    }

    private fun itunes(path: String, q: Map<String, String>): JSONObject? {
        if (path != "/search") return null
        val term = key(q["term"].orEmpty())
        val limit = q["limit"]?.toIntOrNull() ?: 50
        // Only term, entity and limit are read here; other iTunes Search parameters such as media,
        // country or attribute are ignored.
        val results = when (q["entity"]) {
            "musicArtist" -> artists.filter { named(term, it.name) }.map {
                JSONObject().put("artistName", it.name).put("primaryGenreName", it.json.optString("genre"))
                    .put("artworkUrl100", it.art())
            }
            "musicVideo" -> songs { a, s -> s.optBoolean("video") && words(term, "${a.name} ${s.getString("title")}") }.map { (a, s) ->
                val id = videoId(a, s)
                JSONObject().put("kind", "music-video").put("artistName", a.name).put("trackName", s.getString("title"))
                    .put("trackId", id).put("trackViewUrl", "https://music.apple.com/music-video/$id")
                    .put("previewUrl", preview(a, s))
            }
            else -> songs { a, s -> words(term, "${a.name} ${s.getString("title")}") }.map { (a, s) ->
                JSONObject().put("kind", "song").put("artistName", a.name).put("trackName", s.getString("title"))
                    .put("artworkUrl100", a.art(s.getString("title")))
            }
        }.take(limit)
        return JSONObject().put("resultCount", results.size).put("results", JSONArray(results))
    }

    private fun deezer(path: String, q: Map<String, String>): JSONObject? {
        val text = q["q"].orEmpty()
        val fields = Regex("""(\w+):"([^"]*)"""").findAll(text).associate { it.groupValues[1] to key(it.groupValues[2]) }
        val data = when (path) {
            "/search/artist" -> artists.filter { named(key(text), it.name) }.map { deezerArtist(it) }
            "/search" -> songs { a, s ->
                if (fields.isEmpty()) words(key(text), "${a.name} ${s.getString("title")}")
                else key(a.name) == fields["artist"] && words(fields["track"].orEmpty(), s.getString("title"))
            }.map { (a, s) ->
                JSONObject().put("title", s.getString("title")).put("artist", deezerArtist(a))
                    .put("album", JSONObject().put("cover_xl", a.deezer("cover")))
            }
            else -> return null
        }
        return JSONObject().put("data", JSONArray(data.take(q["limit"]?.toIntOrNull() ?: 25))).put("total", data.size)
    }

    private fun deezerArtist(a: Artist) = JSONObject().put("name", a.name)
        .put("picture_xl", a.deezer("artist"))

    /**
     * Answers are always JSON here, while MusicBrainz answers in XML unless fmt=json is asked.
     */
    private fun musicBrainz(path: String, q: Map<String, String>): JSONObject? {
        if (path.trimEnd('/') == "/ws/2/artist") {
            val wanted = key(Regex("\"([^\"]*)\"").find(q["query"].orEmpty())?.groupValues?.get(1) ?: q["query"].orEmpty())
            val found = artists.filter { named(wanted, it.name) }.map {
                JSONObject().put("id", it.mbid).put("name", it.name).put("sort-name", it.name)
                    .put("type", it.json.optString("type")).put("country", it.json.optString("country"))
                    .put("score", if (key(it.name) == wanted) 100 else 60)
                    .put("tags", JSONArray().put(JSONObject().put("name", it.json.optString("genre"))))
            }
            return JSONObject().put("count", found.size).put("artists", JSONArray(found))
        }
        val artist = artists.firstOrNull { path == "/ws/2/artist/${it.mbid}" } ?: return null
        // Band members are always listed here, whereas MusicBrainz returns relations only when
        // inc=artist-rels is asked.
        val relations = artist.list("members").map { it as JSONObject }.map {
            JSONObject().put("type", "member of band").put("direction", "backward").put("ended", false)
                .put("attributes", it.getJSONArray("roles"))
                .put("artist", JSONObject().put("name", it.getString("name")).put("type", "Person"))
        }
        return JSONObject().put("id", artist.mbid).put("name", artist.name).put("relations", JSONArray(relations))
    }

    private fun audioDb(path: String, q: Map<String, String>): JSONObject? {
        if (path != "/api/v1/json/2/search.php") return null
        val found = artists.filter { key(it.name) == key(q["s"].orEmpty()) }.map {
            JSONObject().put("strArtist", it.name).put("strMusicBrainzID", it.mbid)
                .put("strGenre", it.json.optString("genre")).put("strCountry", it.json.optString("country"))
                .put("strArtistThumb", it.thumb)
        }
        return JSONObject().put("artists", if (found.isEmpty()) JSONObject.NULL else JSONArray(found))
    }

    private fun commons(path: String, q: Map<String, String>): JSONObject? {
        if (path != "/w/api.php") return null
        if (q["list"] == "search") {
            val text = key(q["srsearch"].orEmpty())
            val hits = artists.filter { " $text ".contains(" ${key(it.name)} ") }
                .map { JSONObject().put("ns", 14).put("title", "Category:${it.label}") }
            return JSONObject().put("query", JSONObject().put("search", JSONArray(hits)))
        }
        val artist = artists.firstOrNull { "Category:${it.label}" == q["gcmtitle"] } ?: return JSONObject()
        val pages = JSONObject()
        artist.photos.forEachIndexed { index, photo ->
            val file = photo.getString("file")
            val url = commonsFile(file)
            val meta = JSONObject()
                .put("ImageDescription", JSONObject().put("value", file.substringBeforeLast('.')))
                .put("Categories", JSONObject().put("value", photo.getString("categories")))
            // A file without a licence has no LicenseShortName; the thumbnail is 800 wide at most, in the file's proportions.
            photo.getString("license").takeIf { it.isNotEmpty() }?.let { meta.put("LicenseShortName", JSONObject().put("value", it)) }
            val width = photo.getInt("width")
            val height = photo.getInt("height")
            val thumbWidth = minOf(800, width)
            val info = JSONObject().put("mime", photo.getString("mime")).put("url", url).put("width", width).put("height", height)
                .put("thumburl", "$url?width=800").put("thumbwidth", thumbWidth).put("thumbheight", height * thumbWidth / width).put("extmetadata", meta)
            pages.put("${100 + index}", JSONObject().put("title", "File:$file").put("imageinfo", JSONArray().put(info)))
        }
        return JSONObject().put("query", JSONObject().put("pages", pages))
    }

    private fun songs(match: (Artist, JSONObject) -> Boolean) =
        artists.flatMap { a -> a.songs.map { a to it } }.filter { (a, s) -> match(a, s) }

    /** Every word of [term] occurs in [text]. */
    private fun words(term: String, text: String): Boolean {
        val have = key(text).split(' ')
        return term.isNotBlank() && term.split(' ').all { it in have }
    }

    private fun named(term: String, name: String) = term.isNotBlank() && (key(name) == term || words(term, name))

    private fun key(value: String): String = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace(Regex("[^a-z0-9]+"), " ").trim()

    /** A small noise PNG, the same for the same path (always well over 1 KB). */
    private fun image(path: String): ByteArray {
        val random = Random(path.hashCode())
        val picture = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 48) for (y in 0 until 48) picture.setRGB(x, y, random.nextInt(0xffffff))
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
