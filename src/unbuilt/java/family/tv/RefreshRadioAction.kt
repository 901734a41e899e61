/*
 * Turns refreshRadio into a no-argument callback with every input captured at construction. Most
 * inputs are mutable Compose state that refreshRadio can read and write. The stations list,
 * however, is a plain List fixed when the object is built. A newer list is therefore only seen
 * after the action is constructed again.
 */
package family.tv

internal class RefreshRadioAction(
    private val query: androidx.compose.runtime.MutableState<RadioFilter>,
    private val results: androidx.compose.runtime.MutableState<List<RadioStation>>,
    private val stations: List<RadioStation>,
    private val player: androidx.media3.common.Player?,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val onSelected: Function1<List<RadioStation>, Unit>,
    private val store: RadioStore,
    private val onError: Function1<String, Unit>,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val mediaId: androidx.compose.runtime.MutableState<String?>,
    private val playbackError: androidx.compose.runtime.MutableState<String?>,
    private val failed: androidx.compose.runtime.MutableState<Set<String>>,
) : Function0<Unit> {
    /**
     * Arguments are forwarded in the same order as the constructor, since refreshRadio takes them
     * positionally.
     */
    override fun invoke() = refreshRadio(
        query,
        results,
        stations,
        player,
        loading,
        error,
        onSelected,
        store,
        onError,
        playing,
        mediaId,
        playbackError,
        failed,
    )
}
