// Stand-in for the stations' audio streams: silent MP3 frames with icy-metaint and a StreamTitle that moves through the station's songs.
package standin.radio

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject

object StationStreams {
    const val METAINT = 8192
    /** How long each song lasts, in ms (-Dstandin.radio.songMs). */
    val songMs: Long get() = System.getProperty("standin.radio.songMs")?.toLongOrNull() ?: 20_000L
    private const val BYTES_PER_SECOND = 16_000
    private const val MAX_MS = 10 * 60_000L

    // One 128 kbit/s, 44.1 kHz MPEG-1 layer III frame of silence.
    private val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }

    /** The song on air on [station] at [nowMs]. */
    fun title(station: JSONObject, nowMs: Long = System.currentTimeMillis()): String {
        val songs = station.getJSONArray("songs")
        return songs.getString(((nowMs / songMs) % songs.length()).toInt())
    }

    fun serve(exchange: HttpExchange, station: JSONObject?) {
        if (station == null || station.optInt("lastcheckok") != 1) { exchange.sendResponseHeaders(404, -1); exchange.close(); return }
        val icy = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        exchange.responseHeaders.set("Content-Type", "audio/mpeg")
        exchange.responseHeaders.set("icy-name", station.getString("name"))
        if (icy) exchange.responseHeaders.set("icy-metaint", METAINT.toString())
        exchange.sendResponseHeaders(200, 0)
        if (exchange.requestMethod == "HEAD") { exchange.close(); return }
        val started = System.currentTimeMillis()
        var position = 0
        runCatching {
            exchange.responseBody.use { out ->
                while (System.currentTimeMillis() - started < MAX_MS) {
                    val audio = ByteArray(if (icy) METAINT else 4096) { frame[(position + it) % frame.size] }
                    position += audio.size
                    out.write(audio)
                    if (icy) out.write(metadata(title(station)))
                    out.flush()
                    Thread.sleep(audio.size * 1000L / BYTES_PER_SECOND)
                }
            }
        }
    }

    /** One ICY metadata block: a length byte in 16-byte units, then the padded StreamTitle. */
    fun metadata(title: String): ByteArray {
        val text = "StreamTitle='${title.replace("'", "")}';".toByteArray()
        val blocks = (text.size + 15) / 16
        return byteArrayOf(blocks.toByte()) + text + ByteArray(blocks * 16 - text.size)
    }

    /** A small square PNG in a colour taken from the station id. */
    fun logo(exchange: HttpExchange, station: JSONObject?) {
        if (station == null) { exchange.sendResponseHeaders(404, -1); exchange.close(); return }
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(station.getString("stationuuid").hashCode() or 0x404040); fillRect(0, 0, 64, 64); dispose() }
        val body = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
