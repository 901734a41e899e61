/*
 * Turns a catalog JSON root into flat queue tracks and finds artist ids by name. tracks first
 * reads the artists array into an id-to-name map, then emits one QueueTrack for each video object
 * under each song, with playable setting its reachable flag.
 */
package family.tv.musicvision

import org.json.JSONArray
import org.json.JSONObject

object CatalogMedia {

    /**
     * A video is playable only when its availability is `ready` and its local
     * file path is present and not a Windows path.
     */
    fun playable(localFilePath: String?, availability: String): Boolean =
        availability == "ready" &&
            !localFilePath.isNullOrBlank() &&
            !UnifiedCatalogSource.rejectsWindowsPath(localFilePath)

    fun tracks(root: JSONObject): List<QueueTrack> {
        val artists = root.optJSONArray("artists")
        val artistNames = mutableMapOf<String, String>()
        if (artists != null) {
            for (index in 0 until artists.length()) {
                val artist = artists.optJSONObject(index) ?: continue
                // A later artist with the same id overwrites the name stored for an earlier one.
                artistNames[artist.optString("id")] = artist.optString("name")
            }
        }
        val songs = root.optJSONArray("songs") ?: return emptyList()
        val tracks = mutableListOf<QueueTrack>()
        for (songIndex in 0 until songs.length()) {
            val song = songs.optJSONObject(songIndex) ?: continue
            // Uses the song's own artist string when artistId is not in the map or maps to a blank
            // name.
            val artistName = artistNames[song.optString("artistId")].orEmpty()
                .ifBlank { song.optString("artist") }
            val title = song.optString("title")
            val videos = song.optJSONArray("videos") ?: continue
            for (videoIndex in 0 until videos.length()) {
                val video = videos.optJSONObject(videoIndex) ?: continue
                val path = video.optString("path").ifBlank { null }
                // A missing, zero or negative duration becomes null through the -1 default and the
                // positive check.
                val duration = video.optLong("durationMs", -1L)
                    .takeIf { it > 0L }
                tracks += QueueTrack(
                    videoId = video.optString("id"),
                    artist = artistName,
                    title = title,
                    durationMs = duration,
                    reachable = playable(path, video.optString("availability")),
                )
            }
        }
        return tracks
    }

    /**
     * Returns the id of the first artist whose name matches ignoring case, so "abba" finds "ABBA".
     * Returns null when there is no artists array or no match.
     */
    fun artistId(root: JSONObject, name: String): String? {
        val artists = root.optJSONArray("artists") ?: return null
        for (index in 0 until artists.length()) {
            val artist = artists.optJSONObject(index) ?: continue
            if (artist.optString("name").equals(name, ignoreCase = true)) {
                return artist.optString("id")
            }
        }
        return null
    }
}
