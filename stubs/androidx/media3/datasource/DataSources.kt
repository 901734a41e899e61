// Stand-in for Media3's DataSource, HttpDataSource, DefaultHttpDataSource and DefaultDataSource:
// opens http(s) over HttpURLConnection and everything else through the ContentResolver.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

/**
 * Media3's DataSource opens a DataSpec and is read through the source itself, while here open
 * returns an InputStream to read.
 */
interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    /** Opens [uri] with the extra request [headers] (HTTP only); the stream stays valid until [close]. */
    fun open(uri: Uri, headers: Map<String, String> = emptyMap()): InputStream

    /** Response headers of the last open, keys case-insensitive. */
    val responseHeaders: Map<String, List<String>>

    fun close()
}

interface HttpDataSource : DataSource {
    open class HttpDataSourceException(message: String?, cause: IOException?) : IOException(message, cause)

    class InvalidResponseCodeException(val responseCode: Int) : HttpDataSourceException("Response code: $responseCode", null)
}

class DefaultHttpDataSource private constructor(private val requestProperties: Map<String, String>) : HttpDataSource {
    class Factory : DataSource.Factory {
        private var properties = emptyMap<String, String>()
        fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) =
            apply { properties = defaultRequestProperties.toMap() }
        override fun createDataSource(): DataSource = DefaultHttpDataSource(properties)
    }

    @Volatile private var connection: HttpURLConnection? = null
    override var responseHeaders: Map<String, List<String>> = emptyMap()
        private set

    override fun open(uri: Uri, headers: Map<String, String>): InputStream {
        val code = try {
            val opened = URL(uri.toString()).openConnection() as HttpURLConnection
            connection = opened
            opened.connectTimeout = TIMEOUT_MS
            opened.readTimeout = TIMEOUT_MS
            (requestProperties + headers).forEach { (name, value) -> opened.setRequestProperty(name, value) }
            opened.responseCode
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException("Unable to connect to $uri", e)
        }
        val opened = connection!!
        responseHeaders = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply {
            opened.headerFields.forEach { (name, values) -> if (name != null) put(name, values) }
        }
        if (code !in 200..299) throw HttpDataSource.InvalidResponseCodeException(code)
        // Failures while reading are network failures, as for the connection itself.
        return object : FilterInputStream(opened.inputStream) {
            override fun read(): Int = network { super.read() }
            override fun read(b: ByteArray, off: Int, len: Int): Int = network { super.read(b, off, len) }
        }
    }

    private inline fun <T> network(block: () -> T): T = try {
        block()
    } catch (e: HttpDataSource.HttpDataSourceException) {
        throw e
    } catch (e: IOException) {
        throw HttpDataSource.HttpDataSourceException("Read failed", e)
    }

    override fun close() {
        connection?.disconnect()
        connection = null
    }

    private companion object {
        const val TIMEOUT_MS = 8_000
    }
}

class DefaultDataSource(context: Context, private val http: DataSource) : DataSource {
    class Factory @JvmOverloads constructor(
        private val context: Context,
        private val baseDataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory(),
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(context, baseDataSourceFactory.createDataSource())
    }

    private val resolver = context.applicationContext.contentResolver
    @Volatile private var stream: InputStream? = null
    override var responseHeaders: Map<String, List<String>> = emptyMap()
        private set

    /**
     * Every scheme other than http and https goes through the ContentResolver, while Media3's
     * DefaultDataSource picks file, asset, content, data and other sources by scheme.
     */
    override fun open(uri: Uri, headers: Map<String, String>): InputStream =
        when (uri.scheme?.lowercase()) {
            "http", "https" -> http.open(uri, headers).also { responseHeaders = http.responseHeaders }
            else -> {
                val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                stream = input
                responseHeaders = resolver.getType(uri)?.let { mapOf("Content-Type" to listOf(it)) } ?: emptyMap()
                input
            }
        }

    override fun close() {
        http.close()
        stream?.let { runCatching { it.close() } }
        stream = null
    }
}
