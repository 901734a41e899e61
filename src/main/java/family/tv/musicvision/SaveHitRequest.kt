/*
 * POSTs the JSON payload with a bearer token to the URL that TvBridgeClient.endpoint builds from
 * host, 8767 and "/tv/save". It returns the status code and body text, and any exception yields 0
 * to "".
 */
package family.tv.musicvision

import java.net.HttpURLConnection
import java.net.URL

internal fun saveHitRequest(
    host: String,
    token: String,
    payload: String,
): Pair<Int, String> = runCatching {
    val connection = URL(
        TvBridgeClient.endpoint(host, 8767, "/tv/save")
    ).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 8000
    connection.readTimeout = 20000
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
    val status = connection.responseCode
    // Non-2xx bodies are read from errorStream, which can be null, so the body then falls back to
    // "".
    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
    status to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
}.getOrDefault(0 to "")
