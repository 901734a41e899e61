/*
 * Maps a refresh failure to one of four reason keys (timeout, connectivity, parsing or provider)
 * and turns a key into a short or a full message. compact and critical accept those keys, and
 * their else branch covers provider and any other string.
 */
package family.tv

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONException

/** Classifies station-directory refresh failures into user-facing messages. */
object RadioRefresh {
    /**
     * Walks the cause chain outward-in and returns on the first recognised type; for example, an
     * IOException caused by a SocketTimeoutException gives timeout.
     */
    fun classify(error: Throwable): String {
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is SocketTimeoutException -> return "timeout"
                is UnknownHostException, is NoRouteToHostException, is ConnectException -> return "connectivity"
                is JSONException -> return "parsing"
                is IllegalStateException -> return "provider"
            }
            current = current.cause
        }
        // Nothing in the chain matched: an IOException gives connectivity unless its message
        // contains "unavailable" in any case, which gives provider, as every other throwable does.
        return if (error is IOException && !error.message.orEmpty().contains("unavailable", true)) {
            "connectivity"
        } else {
            "provider"
        }
    }

    fun compact(reason: String): String = when (reason) {
        "timeout" -> "Refresh timed out"
        "connectivity" -> "Refresh offline"
        "parsing" -> "Directory unreadable"
        else -> "Directory unavailable"
    }

    fun critical(reason: String): String = when (reason) {
        "timeout" -> "The station directory timed out. Try again."
        "connectivity" -> "Could not load stations. Check your connection and try again."
        "parsing" -> "The station directory returned an unreadable response."
        else -> "The station directory did not respond. Try again."
    }
}
