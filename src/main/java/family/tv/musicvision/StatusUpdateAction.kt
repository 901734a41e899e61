/*
 * Writes each string it receives into the shared status state.
 */
package family.tv.musicvision

import androidx.compose.runtime.MutableState

internal class StatusUpdateAction(
    private val status: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        status.value = it
    }
}
