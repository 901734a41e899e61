/*
 * Builds a shuffled play order from a library. eligible filters videos by type and genre, and mix
 * draws at random from what remains, avoiding a repeat of the previous artist when asked.
 */
package family.tv.musicvision

import java.util.Locale
import java.util.Random

object CatalogShuffle {

    fun eligible(
        library: CatalogLibrary,
        preferences: CatalogShufflePreferences,
    ): List<CatalogVideo> {
        // Genres match ignoring case and types match exactly. An empty list of either makes
        // nothing eligible.
        val genres = preferences.genres.map { it.lowercase(Locale.ROOT) }.toSet()
        val types = preferences.videoTypes.toSet()
        val eligible = library.videos.filter { video ->
            video.videoType in types &&
                video.genres.any { it.lowercase(Locale.ROOT) in genres }
        }
        return if (preferences.avoidDuplicateVideo) {
            eligible.distinctBy { it.id.lowercase(Locale.ROOT) }
        } else {
            eligible
        }
    }

    fun mix(
        library: CatalogLibrary,
        preferences: CatalogShufflePreferences,
        random: Random = Random(),
    ): List<CatalogVideo> {
        val remaining = eligible(library, preferences).toMutableList()
        val mixed = mutableListOf<CatalogVideo>()
        var previousArtist = ""
        while (remaining.isNotEmpty()) {
            val adjacentSafe = if (preferences.avoidAdjacentArtist) {
                remaining.filterNot { it.artist.equals(previousArtist, ignoreCase = true) }
            } else {
                emptyList()
            }
            // If only videos by the previous artist remain, all of them become candidates, so
            // every eligible video is still placed.
            val candidates = adjacentSafe.ifEmpty { remaining }
            val next = candidates[random.nextInt(candidates.size)]
            mixed += next
            previousArtist = next.artist
            // Removes all videos that share the picked id, ignoring case, so each id appears once
            // in the mix.
            remaining.removeAll { video ->
                video.id.equals(next.id, ignoreCase = true)
            }
        }
        return mixed
    }
}
