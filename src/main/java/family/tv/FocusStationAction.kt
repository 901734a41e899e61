/*
 * Makes this item focused by writing its index into the shared focus state.
 */
package family.tv

import androidx.compose.runtime.MutableIntState

internal class FocusStationAction(
    private val index: Int,
    private val focusedIndex: MutableIntState,
) : () -> Unit {
    public override fun invoke() {
        focusedIndex.intValue = index
    }
}
