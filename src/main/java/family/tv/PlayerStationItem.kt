/*
 * Builds one lazy-list row for the station at an index. Current, favourite and failed status are
 * all decided by comparing station ids, not by instance equality.
 */
package family.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import family.tv.musicvision.SharedPerformance

/** One station row; the song line is only shown for the station that is actually playing. */
internal class PlayerStationItem(
    private val items: List<RadioStation>,
    private val current: RadioStation?,
    private val actuallyPlaying: Boolean,
    private val performance: SharedPerformance,
    private val favorites: List<RadioStation>,
    private val failed: Set<String>,
    private val onPlay: (RadioStation) -> Unit,
    private val onFavorite: (RadioStation) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val station = items[index]
        // A null `current` makes every row non-current.
        val isCurrent = current?.id == station.id
        // A row that is current while nothing is actually playing is still highlighted as current,
        // but it gets `playing = false` and an empty song line.
        val rowPlaying = isCurrent && actuallyPlaying
        val songLine =
            if (!rowPlaying) {
                ""
            } else {
                // `sameStation` tells songLine whether the performance metadata was recorded for
                // this row's station id or for a different one.
                StationPresentation.songLine(
                    artist = performance.artist,
                    title = performance.title,
                    showSong = performance.showSong,
                    sameStation = performance.stationId == station.id,
                )
            }
        // The favourite check scans the whole favourites list for every row. The callbacks capture
        // this row's station, so a tap reports the station that was shown.
        StationRow(
            station = station,
            current = isCurrent,
            playing = rowPlaying,
            favorite = favorites.any { it.id == station.id },
            failed = failed.contains(station.id),
            onPlay = { onPlay(station) },
            onFavorite = { onFavorite(station) },
            songLine = songLine,
        )
    }
}
