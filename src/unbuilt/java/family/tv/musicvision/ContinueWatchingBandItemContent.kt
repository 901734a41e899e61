/*
 * Composes one continue-watching card per lazy-list index. It looks the item up in the shared list
 * and hands ContinueCard a remembered resume action. The incoming changed bits are merged with the
 * composer's own checks so that an unchanged call can skip. The remembered action is rebuilt only
 * when the callback or the item changes, so the click lambda stays the same object across
 * recompositions.
 */
package family.tv.musicvision

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ContinueWatchingBandItemContent(
    private val items: MutableList<ContinueItem>,
    private val server: String,
    private val token: String,
    private val onResume: (ContinueItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Work out which of the scope and index arguments changed since the last composition.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // For example, changed 130 leaves the scope bits as they are, and an unchanged index adds
        // 16, giving dirty 146. That matches the mask, so the whole group is skipped when the
        // composer is skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-773933535)
            composer.startReplaceGroup(-24964544)
            // The resume callback is remembered per callback and item.
            val invalid = composer.changed(onResume) or composer.changed(item)
            // Composer.Empty means no value has been stored yet, as on a first composition, and it
            // also forces a new action to be built.
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = ContinueResumeAction(onResume, item)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ContinueCard(item, server, token, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
