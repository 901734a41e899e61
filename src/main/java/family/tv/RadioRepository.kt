/*
 * Fetches radio station listings from the radio-browser directory over HTTPS and turns the JSON
 * rows into filtered RadioStation lists. Both page and searchWorldwide choose hosts the same way.
 * They use the last mirror that answered, or else up to three shuffled hosts resolved from the
 * all.api pool, and try each in turn until one returns. A success stores that host in a shared
 * field, and any failure clears it. Every response goes through the companion parse, which drops
 * unusable rows and removes duplicates.
 */
package family.tv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

import org.json.JSONArray

class RadioRepository {
    /**
     * Set after a successful request and cleared on any failure. Volatile so a host stored by one
     * thread is seen by calls on other threads.
     */
    @Volatile private var mirror: String? = null

    /**
     * Returns only the first page at offset 0, discarding the next offset and the more-results
     * flag.
     */
    fun search(filter: RadioFilter): List<RadioStation> =
        page(filter, 0).stations

    fun page(filter: RadioFilter, offset: Int): RadioPage {
        val cached = mirror
        // Without a cached mirror, the pool name is resolved and reverse-looked-up, and only names
        // in the api domain are kept. An UnknownHostException here is thrown before the retry
        // loop. If no name matches, hosts is empty and the call ends with the IOException below.
        val hosts = cached?.let { listOf(it) } ?: InetAddress.getAllByName(
            "all.api.radio-browser.info"
        ).map { it.canonicalHostName }.filter { it.endsWith(".api.radio-browser.info") }
            .distinct().shuffled().take(3)
        var failure: Exception? = null
        for (host in hosts) {
            try {
                val rows = JSONArray()
                var hasMore = false
                // Sends one request per query tag and merges the rows. hasMore is true if any tag
                // returned at least 100 rows, so tags returning 100 and 40 rows give true. A
                // failed tag request abandons the whole host.
                for (tag in RadioRules.queryTags(filter.genre)) {
                    val body = (URL("https://$host/json/stations/search?" +
                        RadioRules.parameters(filter, offset, tag)).openConnection() as HttpURLConnection).run {
                            connectTimeout = 8000; readTimeout = 10000
                            setRequestProperty("User-Agent", "FamilyTV/0.4a")
                            setRequestProperty("Accept", "application/json")
                            try {
                                // A non-200 status throws IllegalStateException, which the outer
                                // catch turns into a try on the next host.
                                check(responseCode == 200)
                                inputStream.use { stream ->
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(8192)
                                    while (true) {
                                        val read = stream.read(buffer)
                                        if (read < 0) break
                                        // Responses are capped at about 2 MB.
                                        require(output.size() + read <= 2_000_000)
                                        output.write(buffer, 0, read)
                                    }
                                    output.toString("UTF-8")
                                }
                            } finally {
                                // Runs in finally so the connection is released even when the
                                // status check or size limit throws.
                                disconnect()
                            }
                        }
                    val page = JSONArray(body)
                    hasMore = hasMore || page.length() >= 100
                    for (index in 0 until page.length()) rows.put(page.getJSONObject(index))
                }
                // Genre filtering runs after merging, so the list can be shorter than the rows
                // fetched while hasMore still reflects raw counts.
                val stations = parse(rows).filter {
                    RadioRules.genreMatches(it.tags, filter.genre)
                }
                mirror = host
                // The next offset advances by a fixed 100, however many stations survived parsing
                // and filtering.
                return RadioPage(stations, offset + 100, hasMore)
            } catch (exc: Exception) {
                failure = exc
                // Clearing the mirror makes the next call resolve the pool again. If the cached
                // mirror was the only host, this call fails.
                mirror = null
            }
        }
        // Rethrows the last host's exception.
        throw failure ?: IOException("Radio directory unavailable")
    }

    /**
     * Makes a single request with the query's own parameters and applies no genre filter. With
     * limit 50 and 50 rows returned, hasMore is true and the next offset is the offset plus 50.
     */
    fun searchWorldwide(query: WorldwideQuery): RadioPage {
        val cached = mirror
        val hosts = cached?.let { listOf(it) } ?: InetAddress.getAllByName(
            "all.api.radio-browser.info"
        ).map { it.canonicalHostName }.filter { it.endsWith(".api.radio-browser.info") }
            .distinct().shuffled().take(3)
        var failure: Exception? = null
        for (host in hosts) {
            try {
                val stations = (URL("https://$host/json/stations/search?${query.parameters()}")
                    .openConnection() as HttpURLConnection).run {
                        connectTimeout = 8000; readTimeout = 10000
                        setRequestProperty("User-Agent", "FamilyTV/0.4a")
                        setRequestProperty("Accept", "application/json")
                        try {
                            check(responseCode == 200)
                            inputStream.use { stream ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = stream.read(buffer)
                                    if (read < 0) break
                                    // Responses are capped at about 2 MB.
                                    require(output.size() + read <= 2_000_000)
                                    output.write(buffer, 0, read)
                                }
                                output.toString("UTF-8")
                            }
                        } finally {
                            disconnect()
                        }
                    }
                val page = JSONArray(stations)
                mirror = host
                return RadioPage(
                    parse(page),
                    query.offset + query.limit,
                    page.length() >= query.limit
                )
            } catch (exc: Exception) {
                failure = exc
                mirror = null
            }
        }
        throw failure ?: IOException("Radio directory unavailable")
    }

    companion object {
        /**
         * Builds stations row by row, keeps eligible ones, then passes the list through
         * RadioRules.unique.
         */
        fun parse(rows: JSONArray): List<RadioStation> = buildList {
            for (index in 0 until rows.length()) {
                // Swallows errors per row, so a row missing stationuuid or name drops only that
                // row.
                runCatching {
                    val row = rows.getJSONObject(index)
                    val station = RadioStation(
                        id = row.getString("stationuuid"),
                        name = row.getString("name").trim(),
                        url = row.optString("url_resolved").ifBlank { row.optString("url") },
                        country = row.optString("countrycode"),
                        state = row.optString("state"),
                        tags = row.optString("tags"),
                        logo = StationPresentation.reliableLogo(row.optString("favicon")),
                        codec = if (row.optInt("hls") == 1) "HLS" else row.optString("codec"),
                        checkedAt = row.optString("lastcheckoktime_iso8601")
                    )
                    // A missing lastcheckok reads as 0 through optInt, so eligibility gets false.
                    if (RadioRules.eligible(station, row.optInt("lastcheckok") == 1)) add(station)
                }
            }
        }.let(RadioRules::unique)
    }
}
