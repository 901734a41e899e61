/*
 * Turns selectStation into a one-argument callback over a captured player and its playing,
 * media-id, error and failed-set state. The chosen entry goes last.
 */
package family.tv

internal class SelectStationAction(
    private val player: androidx.media3.common.Player?,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val mediaId: androidx.compose.runtime.MutableState<String?>,
    private val playbackError: androidx.compose.runtime.MutableState<String?>,
    private val failed: androidx.compose.runtime.MutableState<Set<String>>,
) : Function1<RadioStation, Unit> {
    override fun invoke(entry: RadioStation) = selectStation(
        player,
        playing,
        mediaId,
        playbackError,
        failed,
        entry,
    )
}
