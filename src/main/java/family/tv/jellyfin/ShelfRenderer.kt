/*
 * Holds every argument that renderShelf needs and replays them each time it is invoked as a
 * two-argument function, adding the Composer and the changed value given at that call.
 */
package family.tv.jellyfin

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import family.tv.musicvision.ContinueItem

class ShelfRenderer(
    private val items: List<JellyfinMedia>,
    private val server: String,
    private val token: String,
    private val title: String,
    private val flag1: Boolean,
    private val saved: Map<String, ContinueItem>,
    private val playingId: String,
    private val onItem: (JellyfinMedia) -> Unit,
    private val state1: MutableState<List<JellyfinMedia>>,
    private val state2: MutableState<List<JellyfinMedia>?>,
    private val state3: MutableState<String?>,
    private val flag2: Boolean,
    private val onSelect: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val intArg1: Int,
    private val intArg2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Lists and callbacks stay fixed at construction, but the three MutableState fields are
     * holders, so changes made to them later remain visible to renderShelf.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        renderShelf(
            items,
            server,
            token,
            title,
            flag1,
            saved,
            playingId,
            onItem,
            state1,
            state2,
            state3,
            flag2,
            onSelect,
            onRetry,
            intArg1,
            intArg2,
            composer,
            changed,
        )
    }
}
