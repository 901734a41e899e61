/*
 * Holds one video button, its selection state and its playback callbacks, so that a Composer and
 * Int lambda can later pass them, with the captured flags and changed values, to
 * musicVisionStageLambda24.
 */
package family.tv.musicvision

import androidx.compose.runtime.Composer

internal class MusicVisionStageLambda24(
    private val button: VideoPresentation.Button,
    private val isSelected: Boolean,
    private val onPlay: () -> Unit,
    private val onPause: () -> Unit,
    private val onStop: () -> Unit,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onSeek: () -> Unit,
    private val flags: Int,
    private val changed: Int,
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(
        p1: Composer?,
        p2: Int?,
    ) {
        // Six callbacks share the () -> Unit type, so their order here must follow the callee's
        // parameters; a swap would still compile.
        musicVisionStageLambda24(
            button,
            isSelected,
            onPlay,
            onPause,
            onStop,
            onNext,
            onPrevious,
            onSeek,
            flags,
            changed,
            p1,
            p2,
        )
    }
}
