/*
 * Turns resetRadio into a no-argument callback over a captured player and current station. It also
 * captures the selection and error callbacks, the store and the playing, media-id, error and
 * failed-set state. Each call forwards them in constructor order.
 */
package family.tv

internal class ResetRadioAction(
    private val player: androidx.media3.common.Player?,
    private val current: androidx.compose.runtime.MutableState<RadioStation?>,
    private val onSelected: Function1<List<RadioStation>, Unit>,
    private val store: RadioStore,
    private val onError: Function1<String, Unit>,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val mediaId: androidx.compose.runtime.MutableState<String?>,
    private val playbackError: androidx.compose.runtime.MutableState<String?>,
    private val failed: androidx.compose.runtime.MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() = resetRadio(
        player,
        current,
        onSelected,
        store,
        onError,
        playing,
        mediaId,
        playbackError,
        failed,
    )
}
