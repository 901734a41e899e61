/*
 * Holds the same fourteen captured values, in the same order, as RadioTunerScreenLambda25, but
 * each call to invoke forwards them with the Composer and Int to radioTunerLambda27 instead.
 */
package family.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class RadioTunerScreenLambda27(
    private val text: String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val focused: Boolean,
    private val hint: String,
    private val readOnly: Boolean,
    private val focusRequester: FocusRequester,
    private val active: Boolean,
    private val onValueChange: (String) -> Unit,
    private val onDone: (String) -> Unit,
    private val onClick: () -> Unit,
    private val index: Int,
    private val count: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * index, count, flags and p2 are all Ints bound by position, so reordering them here still
     * compiles but feeds different values to radioTunerLambda27.
     */
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda27(text, modifier, enabled, focused, hint, readOnly, focusRequester, active, onValueChange, onDone, onClick, index, count, flags, p1, p2)
}
