/*
 * Binds one item to the resume callback, giving a click action with no arguments.
 */
package family.tv.musicvision

internal class ContinueResumeAction(private val onResume: (ContinueItem) -> Unit, private val item: ContinueItem): Function0<Unit> {
    override fun invoke() {
        onResume(item)
    }
}
