package family.tv.musicvision

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val resumeOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect leaves composition, so the lifecycle stops calling it.
     */
    override fun dispose() {
        resumeOwner.lifecycle.removeObserver(observer)
    }
}
