// Stand-in for the live TV streams the catalog names (247wlive.foxweather.com, 30a-tv.com): a live HLS master (with subtitles for FOX) and media playlist.
package standin.host

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import standin.Front

object LiveStreams {
    /** Requests served, as "host path". */
    val seen = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun start() {
        Front.route("247wlive.foxweather.com") { serve(it, legacyDates = false) }
        Front.route("30a-tv.com") { serve(it, legacyDates = true) }
    }

    private fun serve(exchange: HttpExchange, legacyDates: Boolean) = exchange.use {
        val path = it.requestURI.path
        seen += "${it.requestHeaders.getFirst("Host")} $path"
        val base = path.substringBeforeLast('/')
        val body = when {
            // FOX Weather offers English subtitles beside its video; 30A offers none.
            path.endsWith("/index.m3u8") -> "#EXTM3U\n" + (if (legacyDates) "" else "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"$base/subs-en.m3u8\"\n") +
                "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\"\n$base/720p.m3u8\n"
            path.endsWith("/720p.m3u8") -> media(legacyDates)
            path.endsWith(".ts") -> null
            else -> return@use it.sendResponseHeaders(404, -1)
        }
        val bytes = body?.toByteArray() ?: ByteArray(188 * 64) { index -> if (index % 188 == 0) 0x47 else 0 }
        it.responseHeaders.add("Content-Type", if (body != null) "application/vnd.apple.mpegurl" else "video/mp2t")
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    /** A sliding live window of six 6-second segments; 30A writes its program dates as M/D/YYYY, as that publisher does. */
    private fun media(legacyDates: Boolean): String {
        val sequence = Instant.now().epochSecond / 6
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
        for (n in sequence until sequence + 6) {
            val at = Instant.ofEpochSecond(n * 6).atOffset(ZoneOffset.UTC)
            val date = if (legacyDates) "${at.monthValue}/${at.dayOfMonth}/${at.year}" + DateTimeFormatter.ofPattern("'T'HH:mm:ss'Z'").format(at)
            else DateTimeFormatter.ISO_INSTANT.format(at)
            text.append("#EXT-X-PROGRAM-DATE-TIME:$date\n#EXTINF:6.0,\nsegment-$n.ts\n")
        }
        return text.toString()
    }
}
