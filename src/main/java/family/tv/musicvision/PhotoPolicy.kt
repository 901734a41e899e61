/*
 * Builds the artwork a song shows from an owner-curated photo library, and reads, writes, merges
 * and normalizes that library as JSON. In apply, each credited artist's approved photos come
 * first, followed by the song's own discovered images. Any image blocked under any credited artist
 * is removed, and the result is capped at 20. Artists are matched through ArtworkLibrary name keys
 * or identity checks. The library passes through sanitize whenever incoming data is merged, so
 * each ref appears once and at most one approved photo per artist is primary.
 */
package family.tv.musicvision

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PhotoPolicy {
    const val PENDING = "pending"
    const val APPROVED = "approved"
    const val BLOCKED = "blocked"
    const val LOCAL_PREFIX = "photopolicy://"

    fun displayable(url: String): Boolean = url.startsWith("https://") || url.startsWith(LOCAL_PREFIX)

    fun displayUrl(ref: String): String {
        return when {
            ref.startsWith("https://") -> ref
            ref.startsWith(LOCAL_PREFIX) -> ref
            ref.startsWith("files/") && !ref.contains("..") -> LOCAL_PREFIX + ref
            else -> ""
        }
    }

    fun blocks(library: PhotoLibrary, artist: String, url: String): Boolean {
        if (url.isBlank()) return false
        return photos(library, artist).any { it.status == BLOCKED && (it.ref == url || displayUrl(it.ref) == url) }
    }

    fun apply(song: SongVisual, library: PhotoLibrary): SongVisual {
        // With no credits, the song's artist string alone is used to look up library photos.
        val creditNames = ArtworkLibrary.credits(song.artist).map { it.name }.ifEmpty { listOf(song.artist) }
        val approvedImages = creditNames
            .flatMap { approvedFor(library, it) }
            .filter { it.isNotBlank() && !blockedForAny(creditNames, library, it) }
        val discoveredImages = song.imageUrls
            .filter { displayable(it) && !blockedForAny(creditNames, library, it) }
        // Library photos precede discovered ones, so they win the first slot. With 15 library and
        // 10 discovered images, only the first 5 discovered survive the cap of 20.
        val approved = (approvedImages + discoveredImages).distinct().take(20)
        // When nothing survives, all artwork is cleared rather than keeping the song's unfiltered
        // images.
        if (approved.isEmpty()) {
            return song.copy(
                artUrl = "",
                imageUrls = emptyList(),
                imageKinds = emptyList(),
            )
        }
        // A discovered image takes the kind stored at its first index in song.imageUrls; a missing
        // index falls back to "ARTIST".
        val approvedKinds = approved.map { url ->
            if (approvedImages.contains(url)) "ARTIST" else song.imageKinds.getOrNull(song.imageUrls.indexOf(url)) ?: "ARTIST"
        }
        // Only a library photo in first place switches the source to "owner" and prefixes the
        // attribution.
        val firstFromLibrary = approvedImages.contains(approved.first())
        return song.copy(
            status = if (song.status == VisualStatus.MANUAL) VisualStatus.MANUAL else VisualStatus.MATCHED,
            artUrl = approved.first(),
            artSource = if (firstFromLibrary) "owner" else song.artSource,
            attribution = if (firstFromLibrary) ArtworkLibrary.creditLine(listOf("Owner", song.attribution)) else song.attribution,
            imageUrls = approved,
            imageKinds = approvedKinds,
        )
    }

    private fun blockedForAny(creditNames: List<String>, library: PhotoLibrary, url: String): Boolean {
        return creditNames.any { blocks(library, it, url) }
    }

    /**
     * Incoming artists replace every previous artist whose name matches and are placed first;
     * unmatched previous artists are kept as they were, without sanitizing.
     */
    fun merge(previous: PhotoLibrary, incoming: PhotoLibrary): PhotoLibrary {
        val cleanIncoming = sanitize(incoming)
        val retained = previous.artists.filter { previousArtist ->
            cleanIncoming.artists.none { namesMatch(it.name, previousArtist.name) }
        }
        return PhotoLibrary(cleanIncoming.artists + retained)
    }

    fun sanitize(library: PhotoLibrary): PhotoLibrary {
        val artists = library.artists.map { artist ->
            // One entry per ref; a blocked entry wins and is never primary.
            val byRef = mutableMapOf<String, PhotoItem>()
            // Photos are processed in ascending order. For two non-blocked duplicates, a later
            // primary one replaces the earlier; otherwise the earlier entry stays.
            artist.photos.sortedBy { it.order }.forEach { photo ->
                val existing = byRef[photo.ref]
                val canonical = if (existing == null) {
                    photo
                } else if (photo.status == BLOCKED || existing.status == BLOCKED) {
                    val blocked = if (photo.status == BLOCKED) photo else existing
                    blocked.copy(primary = false)
                } else if (photo.primary) {
                    photo
                } else {
                    existing
                }
                byRef[photo.ref] = canonical
            }
            // Only the first approved primary photo keeps its primary flag.
            var seenPrimary = false
            // mutableMapOf keeps insertion order, so "first" here means the lowest-order ref that
            // reached the map first.
            val photos = byRef.values.map { photo ->
                if (photo.primary && photo.status == APPROVED && !seenPrimary) {
                    seenPrimary = true
                    photo
                } else {
                    photo.copy(primary = false)
                }
            }
            PhotoArtist(artist.name, photos)
        }
        return PhotoLibrary(artists)
    }

    fun parse(text: String): PhotoLibrary? {
        // Unparseable text or any schemaVersion other than 1 yields null, while a missing artists
        // array yields an empty library.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        if (root.optInt("schemaVersion") != 1) return null
        val rawArtists = root.optJSONArray("artists") ?: JSONArray()
        val artists = buildList<PhotoArtist> {
            for (i in 0 until rawArtists.length()) {
                val artist = rawArtists.optJSONObject(i) ?: continue
                val name = artist.optString("name").trim()
                if (name.isBlank()) continue
                add(PhotoArtist(name, photos(artist.optJSONArray("photos"))))
            }
        }
        return PhotoLibrary(artists)
    }

    @Throws(JSONException::class)
    fun write(library: PhotoLibrary): String = JSONObject().apply {
        // Writes the same schemaVersion that parse requires. deviceStatus is written but never
        // read back by parse.
        put("schemaVersion", 1)
        put("deviceStatus", "not-imported")
        put(
            "artists",
            JSONArray().apply {
                library.artists.forEach { artist ->
                    put(
                        JSONObject().apply {
                            put("name", artist.name)
                            put(
                                "photos",
                                JSONArray().apply {
                                    artist.photos.forEach { photo ->
                                        put(JSONObject().apply {
                                            put("id", photo.id)
                                            put("ref", photo.ref)
                                            put("source", photo.source)
                                            put("status", photo.status)
                                            put("order", photo.order)
                                            put("primary", photo.primary)
                                            put("origin", photo.origin)
                                        })
                                    }
                                },
                            )
                        },
                    )
                }
            },
        )
    }.toString()

    /**
     * Primary photos sort before non-primary ones, then by ascending order. Refs that displayUrl
     * cannot resolve are dropped.
     */
    private fun approvedFor(library: PhotoLibrary, artist: String): List<String> {
        return photos(library, artist)
            .filter { it.status == APPROVED }
            .sortedWith(compareByDescending<PhotoItem> { it.primary }.thenBy { it.order })
            .map { displayUrl(it.ref) }
            .filter { it.isNotBlank() }
    }

    /**
     * Every library artist matching the name contributes photos, so split entries for one artist
     * are combined.
     */
    private fun photos(library: PhotoLibrary, artist: String): List<PhotoItem> {
        return library.artists
            .filter { namesMatch(it.name, artist) }
            .flatMap { it.photos }
    }

    private fun photos(array: JSONArray?): List<PhotoItem> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val photo = array.optJSONObject(i) ?: continue
                val ref = photo.optString("ref").trim()
                val status = photo.optString("status").trim()
                // Photos with a blank ref or an unknown status are skipped. A blank id becomes
                // "photo-<index>", and a missing order defaults to the array index.
                if (ref.isBlank() || status !in setOf(APPROVED, PENDING, BLOCKED)) continue
                add(PhotoItem(photo.optString("id").ifBlank { "photo-$i" }, ref, photo.optString("source"), status, photo.optInt("order", i), photo.optBoolean("primary"), photo.optString("origin")))
            }
        }
    }

    private fun namesMatch(left: String, right: String): Boolean {
        val leftKey = ArtworkLibrary.artistKey(left)
        val rightKey = ArtworkLibrary.artistKey(right)
        // Key equality only counts when the key is non-blank. Otherwise matching depends on
        // ArtworkLibrary.sameIdentity.
        return (leftKey.isNotBlank() && leftKey == rightKey) || ArtworkLibrary.sameIdentity(left, right)
    }
}
