/*
 * Pages through an artist's catalog photos 24 at a time. Each instance keeps a current offset and
 * the id of the photo it last returned. nextReady changes both, and page reads the page at the
 * current offset.
 */
package family.tv.musicvision

import org.json.JSONObject

class PhotoDeck(private val root: JSONObject, private val artistId: String) {
    private var offset = 0
    private var lastId = ""

    fun page(): CatalogPhotoPage = UnifiedCatalog.photoPage(root, artistId, offset, 24)

    fun readyOnPage(): List<CatalogPhotoRef> = page().photos.filter { it.availability == "ready" }
    fun linksOnPage(): List<CatalogPhotoRef> = page().photos.filter { it.availability != "ready" }

    /**
     * Scans forward for a ready photo other than the last one returned. At the final page the
     * offset resets to 0. If the scan began past the first page, it rescans once from the start.
     * Otherwise it returns the first ready photo seen, even if repeated. It returns null on an
     * empty page or after 8 page advances.
     */
    fun nextReady(): CatalogPhotoRef? {
        var attempts = 0
        val start = offset
        var wrapped = false
        var repeat: CatalogPhotoRef? = null
        while (attempts < 8) {
            val page = page()
            if (page.photos.isEmpty()) return null
            val ready = page.photos.filter { it.availability == "ready" && it.id != lastId }
            if (ready.isNotEmpty()) {
                // For example, with offset 24 and 5 ready photos this picks index 4.
                val next = ready[offset % ready.size]
                lastId = next.id
                return next
            }
            repeat = repeat ?: page.photos.firstOrNull { it.availability == "ready" }
            // The last page is reached when the offset plus this page's count covers the total.
            if (offset + page.photos.size >= page.total) {
                // Wrapping back to the first page does not count as an attempt
                offset = 0
                if (start > 0 && !wrapped) {
                    wrapped = true
                    continue
                }
                return repeat
            }
            offset += page.photos.size
            attempts++
        }
        return null
    }
}
