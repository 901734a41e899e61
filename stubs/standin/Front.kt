// Stand-in front door for the public hosts the app names: HTTPS on 127.0.0.1:443 and HTTP on :80, routed by Host.
// The JVM reaches it through -Djdk.net.hosts.file=stubs/standin/hosts and trusts it through stubs/standin/trust.p12.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The first route() starts both listeners, which share one daemon thread pool. Each request goes
 * to the handler for its exact lowercase Host name, else to a matching "*.suffix" route, else gets
 * an empty 404.
 */
object Front {
    private val routes = ConcurrentHashMap<String, HttpHandler>()
    private var started = false

    /** Serves [host] (a name in stubs/standin/hosts, or "*.suffix") with [handler] from now on. */
    fun route(host: String, handler: HttpHandler) {
        routes[host.lowercase()] = handler
        start()
    }

    @Synchronized
    fun start() {
        if (started) return
        val dispatch = HttpHandler { exchange -> dispatch(exchange) }
        val pool = Executors.newCachedThreadPool { Thread(it, "standin-front").apply { isDaemon = true } }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            createContext("/", dispatch)
            executor = pool
            start()
        }
        HttpServer.create(InetSocketAddress("127.0.0.1", 80), 64).apply {
            createContext("/", dispatch)
            executor = pool
            start()
        }
        started = true
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val handler = routes[host] ?: routes.entries.firstOrNull { (key, _) ->
            key.startsWith("*.") && host.endsWith(key.substring(1))
        }?.value
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        } else {
            runCatching { handler.handle(exchange) }.onFailure { exchange.close() }
        }
    }

    private fun tls(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        File(dir(), "standin.p12").inputStream().use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** The folder of this stand-in's data files. */
    fun dir(): File = File(System.getProperty("standin.dir") ?: "stubs/standin")

    private val PASSWORD = "standin".toCharArray()
}
