/*
 * Binds handleSearch to the state it updates, so a UI can call it with just a name and a value.
 * The coroutine scope, query text, results, loading flag, error, player, playing flag and failed
 * set are fixed when the object is built.
 */
package family.tv

internal class HandleSearchAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val results: androidx.compose.runtime.MutableState<List<RadioStation>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val player: androidx.media3.common.Player?,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val failed: androidx.compose.runtime.MutableState<Set<String>>,
) : Function2<String, String, Unit> {
    /**
     * The captured state is passed first and the two call arguments last, in the order
     * handleSearch takes them.
     */
    override fun invoke(name: String, value: String) = handleSearch(
        scope,
        query,
        results,
        loading,
        error,
        player,
        playing,
        failed,
        name,
        value,
    )
}
