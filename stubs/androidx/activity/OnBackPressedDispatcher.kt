// Stand-in for androidx.activity.OnBackPressedDispatcher/OnBackPressedCallback: the latest enabled callback takes a back press.
package androidx.activity

/**
 * Only handleOnBackPressed exists here; AndroidX callbacks also receive predictive-back start,
 * progress and cancel.
 */
abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    internal var dispatcher: OnBackPressedDispatcher? = null
    abstract fun handleOnBackPressed()
    fun remove() { dispatcher?.callbacks?.remove(this); dispatcher = null }
}

class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    internal val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) { callbacks.add(callback); callback.dispatcher = this }

    fun onBackPressed() = callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback()
}
