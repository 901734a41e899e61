/*
 * Holds a RadioStation with its title, subtitle, two flags, five callbacks, tags, genres and two
 * Ints, and passes them all, plus the Composer and Int it is given, to radioTunerLambda88.
 */
package family.tv

import androidx.compose.runtime.Composer

/**
 * genres is a Set, so it cannot hold duplicates, while tags is a List and may repeat entries.
 */
internal class RadioTunerScreenLambda88(
    private val station: RadioStation,
    private val title: String,
    private val subtitle: String,
    private val isPlaying: Boolean,
    private val isFavorite: Boolean,
    private val onPlay: () -> Unit,
    private val onFavorite: (RadioStation) -> Unit,
    private val onEdit: (RadioStation) -> Unit,
    private val onRemove: (RadioStation) -> Unit,
    private val onShare: () -> Unit,
    private val tags: List<String>,
    private val genres: Set<String>,
    private val index: Int,
    private val count: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda88(station, title, subtitle, isPlaying, isFavorite, onPlay, onFavorite, onEdit, onRemove, onShare, tags, genres, index, count, p1, p2)
}
