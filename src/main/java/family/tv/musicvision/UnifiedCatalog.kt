/*
 * Checks catalog JSON text against a fixed format name, version, path style and path rules, then
 * pages through one artist's photos from a root that has already passed that check. parse returns
 * either the root or null, and photoPage reads only fields it can default, so missing parts yield
 * empty pages instead of errors.
 */
package family.tv.musicvision

import org.json.JSONArray
import org.json.JSONObject

/** Parses the portable catalog format, rejecting drive, absolute and parent-relative paths. */
object UnifiedCatalog {
    const val FORMAT = "family.musicvision.catalog"
    const val PAGE_SIZE = 24
    const val FORMAT_VERSION = 1

    fun parse(text: String): JSONObject? {
        // Malformed JSON gives null instead of an exception.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        // optInt returns 0 when the field is missing, so a catalog with no version is rejected.
        if (root.optString("format") != FORMAT || root.optInt("formatVersion") != FORMAT_VERSION) {
            return null
        }
        if (root.optString("pathStyle") != "relative-posix" || !portable(root)) return null
        return root
    }

    fun photoPage(
        root: JSONObject,
        artistId: String,
        offset: Int = 0,
        limit: Int = PAGE_SIZE,
    ): CatalogPhotoPage {
        val artists = root.optJSONArray("artists") ?: JSONArray()
        // The first artist with a matching id wins, and an unknown id gives an empty page with a
        // total of 0.
        val photos = (0 until artists.length())
            .mapNotNull { artists.optJSONObject(it) }
            .firstOrNull { it.optString("id") == artistId }
            ?.optJSONArray("photos") ?: JSONArray()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceAtLeast(1)
        // Example: offset -5 becomes 0 and limit 0 becomes 1. With 30 photos, offset 24 and limit
        // 24 give indices 24 to 29, which is six refs. Entries that are not objects are dropped,
        // so refs can be shorter than the range.
        val refs = (safeOffset until minOf(photos.length(), safeOffset + safeLimit)).mapNotNull { index ->
            val photo = photos.optJSONObject(index) ?: return@mapNotNull null
                CatalogPhotoRef(
                    id = photo.optString("id"),
                    path = photo.optString("path").takeIf { it.isNotBlank() },
                    url = photo.optString("url").takeIf { it.isNotBlank() },
                    availability = photo.optString("availability"),
                )
        }
        // The total is the full photo count, not refs.size, so callers can tell whether later
        // pages exist.
        return CatalogPhotoPage(artistId, safeOffset, photos.length(), refs)
    }

    private fun portable(root: JSONObject): Boolean {
        return !containsDrive(root.optJSONArray("artists"), "photos") &&
            !containsDrive(root.optJSONArray("songs"), "videos")
    }

    private fun containsDrive(rows: JSONArray?, child: String): Boolean {
        if (rows == null) return false
        for (i in 0 until rows.length()) {
            val array = rows.optJSONObject(i)?.optJSONArray(child) ?: continue
            for (j in 0 until array.length()) {
                // Rejects values such as "C:\x", "C:/x", "/abs" and any path containing "..", even
                // "a..b". An entry with no path reads as empty and passes.
                if (array.optJSONObject(j)?.optString("path").orEmpty().let {
                        ":\\" in it || ":/" in it || it.startsWith("/") || ".." in it
                    }) return true
            }
        }
        return false
    }
}
