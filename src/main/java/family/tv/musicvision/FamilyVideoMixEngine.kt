/*
 * Builds and steps through a playback queue of local videos. buildQueue keeps only names
 * containing the filter unless it is blank or "All", then shuffles with a seeded Random or sorts
 * by lowercase name. nextIndex and restoreIndex then pick positions in that queue.
 */
package family.tv.musicvision

import java.util.Random

object FamilyVideoMixEngine {

    data class MixState(
        val queue: List<LocalVideoEntry>,
        val index: Int,
        val shuffle: Boolean,
        val favoritesOnly: Boolean,
        val genreFilter: String
    )

    fun buildQueue(
        videos: List<LocalVideoEntry>,
        favorites: Set<String>,
        genreFilter: String,
        shuffle: Boolean,
        seed: Long = System.currentTimeMillis()
    ): List<LocalVideoEntry> {
        var q = videos
        if (genreFilter.isNotBlank() && !genreFilter.equals("All", ignoreCase = true)) {
            q = q.filter { it.displayName.contains(genreFilter, ignoreCase = true) }
        }
        return if (shuffle) {
            // The same seed over the same list gives the same order.
            q.shuffled(Random(seed))
        } else {
            q.sortedBy { it.displayName.lowercase() }
        }
    }

    fun nextIndex(state: MixState, delta: Int): Int {
        if (state.queue.isEmpty()) return 0
        val n = state.queue.size
        // Wraps both ways: size 4, index 0 and delta -1 give (-1 % 4 + 4) % 4 = 3.
        return ((state.index + delta) % n + n) % n
    }

    fun coverLabel(entry: LocalVideoEntry?): String =
        entry?.displayName?.takeIf { it.isNotBlank() } ?: "No video · album art"

    fun restoreIndex(queue: List<LocalVideoEntry>, savedUri: String?): Int {
        if (savedUri.isNullOrBlank()) return 0
        val i = queue.indexOfFirst { it.uri == savedUri }
        return if (i >= 0) i else 0
    }
}
