/*
 * Converts catalog JSON text to and from a CatalogLibrary. parse checks the schema version and
 * validates each video row through video and webUrl. It drops duplicate IDs, builds genre
 * collections limited to the accepted IDs, and fills shuffle preferences with defaults where
 * fields are absent. Each skipped row or ID is recorded as a tagged string in the library's
 * rejected list, while whole-document failures return CatalogParse.Rejected with a reason. write
 * emits the layout parse reads, with schemaVersion 1 and collections under collections.genres, but
 * leaves out the rejected list.
 */
package family.tv.musicvision

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object CatalogJson {
    /**
     * Only these playbackMode values are accepted; any other value rejects the row.
     */
    private val modes = setOf("LINK_ONLY", "LOCAL_FILE")

    fun parse(text: String): CatalogParse {
        // Malformed JSON is caught rather than thrown, so callers get a rejection instead of an
        // exception.
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: return CatalogParse.Rejected("unreadable")
        // A missing schemaVersion reads as -1, so absent and wrong versions are both rejected.
        if (root.optInt("schemaVersion", -1) != 1)
            return CatalogParse.Rejected("incompatible-schema")
        val rows = root.optJSONArray("videos")
            ?: return CatalogParse.Rejected("incompatible-schema")
        val rejected = mutableListOf<String>()
        val videos = mutableListOf<CatalogVideo>()
        // The first row with a given ID wins, e.g. two rows with id a1 keep the first and record
        // DUPLICATE_ID:a1.
        val ids = linkedSetOf<String>()
        repeat(rows.length()) { index ->
            val video = rows.optJSONObject(index)?.let { this.video(it, rejected) }
            if (video != null) {
                if (ids.add(video.id)) videos.add(video)
                else rejected.add("DUPLICATE_ID:${video.id}")
            }
        }
        // Checked before collections so a catalog whose rows all fail never produces a library.
        if (videos.isEmpty())
            return CatalogParse.Rejected("no-valid-videos")
        val knownIds = videos.mapTo(linkedSetOf()) { it.id }
        val collections = collections(root.optJSONObject("collections"), knownIds, rejected)
        // schemaVersion is fixed at 1 because only that version passes the check above.
        return CatalogParse.Ready(
            CatalogLibrary(
                1, root.optString("generatedAtUtc"), root.optString("playbackPolicy"),
                preferences(root.optJSONObject("shufflePreferences")),
                collections, videos, rejected
            )
        )
    }

    fun write(library: CatalogLibrary): String {
        val videos = JSONArray()
        library.videos.forEach { video ->
            videos.put(JSONObject()
                .put("id", video.id).put("artist", video.artist).put("title", video.title)
                .put("genres", JSONArray(video.genres)).put("videoType", video.videoType)
                .put("sourceUrl", video.sourceUrl).put("channel", video.channel)
                .put("playbackMode", video.playbackMode)
                .put("downloadPermission", video.downloadPermission))
        }
        val collections = JSONArray()
        library.collections.forEach { collection ->
            collections.put(JSONObject()
                .put("name", collection.name)
                .put("videoCount", collection.videoIds.size)
                .put("videoIds", JSONArray(collection.videoIds)))
        }
        // libraryName is always written as MusicVision; parse does not read it back.
        return JSONObject()
            .put("schemaVersion", 1)
            .put("libraryName", "MusicVision")
            .put("generatedAtUtc", library.generatedAtUtc)
            .put("playbackPolicy", library.playbackPolicy)
            .put("shufflePreferences", preferencesJson(library.preferences))
            .put("collections", JSONObject().put("genres", collections))
            .put("videos", videos)
            .toString()
    }

    /**
     * Checks run in the order id, URL, mode, type; the first failure adds one tagged entry and
     * returns null, so a row gets at most one rejection reason.
     */
    private fun video(row: JSONObject, rejected: MutableList<String>): CatalogVideo? {
        val id = row.optString("id").trim()
        if (id.isEmpty()) { rejected.add("MISSING_ID"); return null }
        val url = row.optString("sourceUrl").trim()
        if (!webUrl(url)) { rejected.add("INVALID_URL:$id"); return null }
        val playback = row.optString("playbackMode").trim()
        if (playback !in modes) { rejected.add("UNSUPPORTED_MODE:$id"); return null }
        val videoType = row.optString("videoType").trim()
        if (videoType.isEmpty()) { rejected.add("MISSING_TYPE:$id"); return null }
        return CatalogVideo(
            id, row.optString("artist").trim(), row.optString("title").trim(),
            strings(row.optJSONArray("genres")).distinct(), videoType, url,
            row.optString("channel").trim(), playback,
            row.optString("downloadPermission").trim()
        )
    }

    private fun collections(
        node: JSONObject?, ids: Set<String>, rejected: MutableList<String>
    ): List<CatalogCollection> {
        // A missing collections object or genres array means no collections, not a rejection.
        val genres = node?.optJSONArray("genres") ?: return emptyList()
        return buildList {
            repeat(genres.length()) { index ->
                val row = genres.optJSONObject(index) ?: return@repeat
                val name = row.optString("name").trim()
                if (name.isEmpty()) return@repeat
                // Example: videoIds ["a","a","z"] with only a known becomes ["a"] and adds
                // UNKNOWN_COLLECTION_ID:z; a collection left empty is still kept.
                val members = strings(row.optJSONArray("videoIds")).distinct().filter { id ->
                    (id in ids).also { known ->
                        if (!known) rejected.add("UNKNOWN_COLLECTION_ID:$id")
                    }
                }
                add(CatalogCollection(name, members))
            }
        }
    }

    /**
     * Each missing or empty list falls back to its default, and each flag defaults to true when
     * absent or when there is no preferences object.
     */
    private fun preferences(node: JSONObject?) = CatalogShufflePreferences(
        strings(node?.optJSONArray("genres")).ifEmpty {
            listOf("Classic Rock", "Hard Rock", "Blues")
        },
        strings(node?.optJSONArray("videoTypes")).ifEmpty {
            // Default video types are all of CatalogPlayback.videoTypes except Review.
            CatalogPlayback.videoTypes.filterNot { it == "Review" }
        },
        node?.optBoolean("avoidAdjacentArtist", true) ?: true,
        node?.optBoolean("avoidDuplicateVideo", true) ?: true
    )

    private fun preferencesJson(value: CatalogShufflePreferences) = JSONObject()
        .put("avoidAdjacentArtist", value.avoidAdjacentArtist)
        .put("avoidDuplicateVideo", value.avoidDuplicateVideo)
        .put("genres", JSONArray(value.genres))
        .put("videoTypes", JSONArray(value.videoTypes))

    /**
     * A null array gives an empty list; entries are trimmed and blank ones dropped.
     */
    private fun strings(array: JSONArray?): List<String> = buildList {
        repeat(array?.length() ?: 0) { index ->
            array?.optString(index)?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    }

    private fun webUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }
}
