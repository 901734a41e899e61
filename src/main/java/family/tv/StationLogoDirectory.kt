/*
 * Picks the next logo URL to try for a station and skips any URL already in tried. It walks a
 * fixed chain: the catalog logo, then the on-disk index entry, then the directory record's
 * favicon, then icons found on the record's homepage. The directory record is looked up once per
 * station id and kept with its homepage icons in the in-memory sessions map. All network reads go
 * through get, which holds one of three shared permits and cuts each body at a byte limit.
 */
package family.tv

import android.content.Context

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

import kotlin.text.Regex

object StationLogoDirectory {
  private val uuid = Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""")
  // Lookup state per station id, kept for the lifetime of the process.
  private val sessions = ConcurrentHashMap<String, Session>()
  // Limits concurrent network requests.
  private val gate = Semaphore(3)
  private data class Session(val record: DirectoryStation?, var icons: List<String>, var homepageLoaded: Boolean)

  /**
   * Callers pass back every URL they have already tried, so repeated calls step through the
   * candidates in order; an empty result means nothing is left.
   */
  fun next(context: Context, id: String, name: String, country: String, streamUrl: String, catalog: String, tried: Set<String>): String {
    StationPresentation.reliableLogo(catalog).takeIf { it.isNotBlank() && it !in tried }?.let { return it }
    val index = StationLogoIndex.file(context)
    val indexed = StationLogoIndex.read(index, id)
    indexed.takeIf { it.isNotBlank() && it !in tried }?.let { return it }
    // An indexed logo that was already tried is removed from the index, so later calls do not
    // offer it first again.
    if (indexed.isNotBlank()) StationLogoIndex.remove(index, id)
    val session = session(id, name, country, streamUrl)
    val favicon = StationPresentation.reliableLogo(session.record?.favicon.orEmpty())
    favicon.takeIf { it.isNotBlank() && it !in tried }?.let { return it }
    // Homepage icons are fetched only once the favicon is unusable, and at most once per session,
    // because homepageLoaded is set even when the list comes back empty.
    if (!session.homepageLoaded && (favicon.isBlank() || favicon in tried)) {
      session.icons = homepageIcons(session.record)
      session.homepageLoaded = true
    }
    return session.icons.firstOrNull { it !in tried }.orEmpty()
  }

  /**
   * A failed or empty lookup is cached as a null record too, so the directory is not queried again
   * for this id while the process lives.
   */
  private fun session(id: String, name: String, country: String, streamUrl: String): Session = sessions[id] ?: run {
    val record = runCatching { find(id, name, country, streamUrl) }.getOrNull()
    Session(record, emptyList(), false).apply {
      // When the record has no usable favicon, the homepage is scraped right away, so next can
      // fall straight through to the icon list.
      if (record == null || StationPresentation.reliableLogo(record.favicon).isBlank()) {
        icons = homepageIcons(record)
        homepageLoaded = true
      }
    }.also { sessions[id] = it }
  }

  private fun homepageIcons(record: DirectoryStation?): List<String> = StationPresentation.reliableLogo(record?.homepage.orEmpty())
    .takeIf { it.isNotBlank() }?.let { source ->
      StationLogoLookup.homepageIcons(source, runCatching { get(source, 180_000) }.getOrDefault(""))
    }.orEmpty()

  /**
   * Each query runs only if the earlier ones found no match; for example, an id that is not a uuid
   * with a blank stream URL goes straight to the name search.
   */
  private fun find(id: String, name: String, country: String, streamUrl: String): DirectoryStation? {
    if (uuid.matches(id)) StationLogoLookup.matching(
      id, name, country, streamUrl,
      StationLogoLookup.parseDirectory(fetch("/json/stations/byuuid/$id")),
    )?.let { return it }
    if (streamUrl.isNotBlank()) StationLogoLookup.matching(
      id, name, country, streamUrl,
      StationLogoLookup.parseDirectory(fetch("/json/stations/byurl/${URLEncoder.encode(streamUrl, "UTF-8")}")),
    )?.let { return it }
    if (!StationLogoLookup.isGeneric(name) && name.isNotBlank()) {
      val countryQuery = if (country.isBlank()) "" else "&countrycode=${URLEncoder.encode(country, "UTF-8")}"
      // Asks for at most five exact-name results, using the first 80 characters of the name and
      // adding a country filter only when country is not blank.
      val path = "/json/stations/search?limit=5&nameExact=true&name=${URLEncoder.encode(name.take(80), "UTF-8")}$countryQuery"
      StationLogoLookup.matching(id, name, country, streamUrl, StationLogoLookup.parseDirectory(fetch(path)))?.let { return it }
    }
    return null
  }

  // Tries each mirror until one answers with JSON; a single object is wrapped into an array.
  private fun fetch(path: String): String = hosts().firstNotNullOfOrNull { host ->
    runCatching { get("https://$host$path", 256_000) }.getOrDefault("").takeIf { it.startsWith("[") || it.startsWith("{") }
  }?.let { if (it.startsWith("{")) "[$it]" else it }.orEmpty()

  /**
   * Resolves the pooled host name to at most two distinct mirrors under the same domain; on a
   * lookup failure or no match, it falls back to one fixed mirror.
   */
  private fun hosts(): List<String> = runCatching {
    InetAddress.getAllByName("all.api.radio-browser.info").map(InetAddress::getCanonicalHostName)
      .filter { it.endsWith(".api.radio-browser.info") }.distinct().take(2)
  }.getOrDefault(emptyList()).ifEmpty { listOf("de1.api.radio-browser.info") }

  private fun get(url: String, limit: Int): String {
    if (!url.startsWith("https://")) return ""
    gate.acquire()
    return try {
      val connection = URL(url).openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = 4_000
        connection.readTimeout = 5_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "FamilyTV/0.2.51")
        connection.setRequestProperty("Accept", "application/json,text/html;q=0.5")
        // A non-2xx status, or a final URL after redirects that Rules.safeStream rejects, yields
        // an empty body.
        if (connection.responseCode !in 200..299 || !Rules.safeStream(connection.url?.toString().orEmpty())) return ""
        connection.inputStream.use { input ->
          val output = ByteArrayOutputStream()
          val buffer = ByteArray(4_096)
          // Stops once limit bytes are stored and clips the last write; with limit 256,000,
          // 255,000 stored and 4,096 read, only 1,000 bytes are kept.
          while (output.size() < limit) {
            val count = input.read(buffer)
            if (count < 0) break
            output.write(buffer, 0, minOf(count, limit - output.size()))
          }
          output.toString("UTF-8")
        }
      } finally {
        connection.disconnect()
      }
    } finally {
      // The permit is released in finally, so a failed request never leaves the pool of three
      // short.
      gate.release()
    }
  }
}
