/*
 * Click handler that stores its own index as the focused index.
 */
package family.tv

import androidx.compose.runtime.MutableIntState

internal class FocusIndexAction(private val index: Int, private val focusedIndex: MutableIntState) : () -> Unit { override fun invoke() { focusedIndex.intValue = index } }
