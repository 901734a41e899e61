/*
 * Captures every argument of a stage composable so it can be run later as a content lambda taking
 * a Composer and an Int. invoke forwards the stored values unchanged, in declaration order, to
 * musicVisionStageLambda16, then appends the composer and the Int it receives. The flags value and
 * the three changed values travel with them exactly as captured at construction and are not
 * recomputed on each call.
 */
package family.tv.musicvision

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * tracks and queue keep references to the caller's mutable lists, so edits made to those lists
 * before invoke are seen by that call.
 */
internal class MusicVisionStageLambda16(
    private val title: String,
    private val subtitle: String,
    private val artist: String,
    private val album: String,
    private val tracks: MutableList<SharedTrack>,
    private val isPlaying: Boolean,
    private val imageUrl: String?,
    private val isFocused: Boolean,
    private val server: String,
    private val token: String,
    private val onPlay: (SharedTrack) -> Unit,
    private val onSelect: (SharedTrack?) -> Unit,
    private val onBack: () -> Unit,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onShuffle: () -> Unit,
    private val label: String,
    private val onOpen: () -> Unit,
    private val id: String,
    private val name: String,
    private val performance: SharedPerformance,
    private val queue: MutableList<SharedTrack>,
    private val onQueue: (SharedTrack) -> Unit,
    private val onClose: () -> Unit,
    private val expanded: Boolean,
    private val onExpand: (Boolean?) -> Unit,
    private val onRetry: () -> Unit,
    private val onDismiss: (String?) -> Unit,
    private val modifier: Modifier,
    private val flags: Int,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(
        p1: Composer?,
        p2: Int?,
    ) {
        // The argument order must match musicVisionStageLambda16's parameters exactly. Many of the
        // values share a type, such as the String and () -> Unit groups, so a swapped pair would
        // still compile.
        musicVisionStageLambda16(
            title,
            subtitle,
            artist,
            album,
            tracks,
            isPlaying,
            imageUrl,
            isFocused,
            server,
            token,
            onPlay,
            onSelect,
            onBack,
            onNext,
            onPrevious,
            onShuffle,
            label,
            onOpen,
            id,
            name,
            performance,
            queue,
            onQueue,
            onClose,
            expanded,
            onExpand,
            onRetry,
            onDismiss,
            modifier,
            flags,
            changed,
            changed1,
            changed2,
            p1,
            p2,
        )
    }
}
