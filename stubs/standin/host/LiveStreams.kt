// Stand-in for the live TV streams the catalog names (247wlive.foxweather.com, 30a-tv.com): each channel's live HLS master
// and media playlists, with two audio renditions and English subtitles for FOX.
package standin.host

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import standin.Front

object LiveStreams {
    /** One channel's entry: its audio renditions and subtitles (language to name); 30A writes its program dates as M/D/YYYY, as that publisher does. */
    private class Channel(val legacyDates: Boolean, val audios: Map<String, String>, val subtitles: Map<String, String>) {
        /** Its media playlists by name, each with its segments' extension. */
        val media = mapOf("720p" to "ts") + audios.keys.associate { "audio-$it" to "ts" } + subtitles.keys.associate { "subs-$it" to "vtt" }
    }

    /** Each channel by its host and folder. */
    private val channels = mapOf(
        "247wlive.foxweather.com/stream" to Channel(false, mapOf("en" to "English", "es" to "Español"), mapOf("en" to "English")),
        "30a-tv.com/live/30a" to Channel(true, emptyMap(), emptyMap()),
    )

    fun start() {
        for (host in channels.keys.map { it.substringBefore('/') }) Front.route(host) { serve(it) }
    }

    private fun serve(exchange: HttpExchange) = exchange.use {
        val path = it.requestURI.path
        val channel = channels[it.requestHeaders.getFirst("Host").orEmpty().substringBefore(':') + path.substringBeforeLast('/')]
        val name = path.substringAfterLast('/')
        val segment = Regex("""(.+)-(\d+)\.(\w+)""").matchEntire(name)?.groupValues
        val sequence = Instant.now().epochSecond / 6
        val body = when {
            channel == null -> null
            name == "index.m3u8" -> master(channel).toByteArray()
            name.endsWith(".m3u8") && name.removeSuffix(".m3u8") in channel.media -> media(channel, name.removeSuffix(".m3u8"), sequence).toByteArray()
            // A segment of one of its playlists, from the live window or the one before it.
            segment != null && channel.media[segment[1]] == segment[3] && segment[2].toLong() in sequence - 6 until sequence + 6 ->
                if (segment[3] == "vtt") "WEBVTT\n".toByteArray() else ByteArray(188 * 64) { index -> if (index % 188 == 0) 0x47 else 0 }
            else -> null
        } ?: return@use it.sendResponseHeaders(404, -1)
        it.responseHeaders.add("Content-Type", mapOf("m3u8" to "application/vnd.apple.mpegurl", "vtt" to "text/vtt", "ts" to "video/mp2t")[name.substringAfterLast('.')])
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    private fun master(channel: Channel): String {
        val text = StringBuilder("#EXTM3U\n")
        channel.audios.entries.forEachIndexed { index, (language, name) ->
            text.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"$name\",LANGUAGE=\"$language\",DEFAULT=${if (index == 0) "YES" else "NO"},AUTOSELECT=YES,URI=\"audio-$language.m3u8\"\n")
        }
        for ((language, name) in channel.subtitles) {
            text.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"$name\",LANGUAGE=\"$language\",URI=\"subs-$language.m3u8\"\n")
        }
        val groups = (if (channel.audios.isEmpty()) "" else ",AUDIO=\"aud\"") + (if (channel.subtitles.isEmpty()) "" else ",SUBTITLES=\"subs\"")
        return text.append("#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\"$groups\n720p.m3u8\n").toString()
    }

    /** A sliding live window of six 6-second segments of the playlist [name]. */
    private fun media(channel: Channel, name: String, sequence: Long): String {
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
        for (n in sequence until sequence + 6) {
            val at = Instant.ofEpochSecond(n * 6).atOffset(ZoneOffset.UTC)
            val date = if (channel.legacyDates) "${at.monthValue}/${at.dayOfMonth}/${at.year}" + DateTimeFormatter.ofPattern("'T'HH:mm:ss'Z'").format(at)
            else DateTimeFormatter.ISO_INSTANT.format(at)
            text.append("#EXT-X-PROGRAM-DATE-TIME:$date\n#EXTINF:6.0,\n$name-$n.${channel.media[name]}\n")
        }
        return text.toString()
    }
}
