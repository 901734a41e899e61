/*
 * Captures fourteen values at construction and, each time it is called with a Composer and an Int,
 * hands all of them plus those two to radioTunerLambda25 and returns its Unit result.
 */
package family.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class RadioTunerScreenLambda25(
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
     * Arguments bind by position, so text and hint, both Strings, would swap silently if their
     * order in this call were changed.
     */
    override fun invoke(p1: Composer, p2: Int) = radioTunerLambda25(text, modifier, enabled, focused, hint, readOnly, focusRequester, active, onValueChange, onDone, onClick, index, count, flags, p1, p2)
}
