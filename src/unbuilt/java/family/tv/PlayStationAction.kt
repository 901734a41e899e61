/*
 * Turns playStation into a one-argument callback that takes the station to play. The result and
 * error callbacks, player, store and the playing, media-id, error, current-station and failed-set
 * state are all captured at construction. Each call forwards them unchanged, with the entry last.
 */
package family.tv

internal class PlayStationAction(
    private val onResult: Function1<List<RadioStation>, Unit>,
    private val player: androidx.media3.common.Player?,
    private val store: RadioStore,
    private val onError: Function1<String, Unit>,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val mediaId: androidx.compose.runtime.MutableState<String?>,
    private val playbackError: androidx.compose.runtime.MutableState<String?>,
    private val current: androidx.compose.runtime.MutableState<RadioStation?>,
    private val failed: androidx.compose.runtime.MutableState<Set<String>>,
) : Function1<RadioStation, Unit> {
    override fun invoke(entry: RadioStation) = playStation(
        onResult,
        player,
        store,
        onError,
        playing,
        mediaId,
        playbackError,
        current,
        failed,
        entry,
    )
}
