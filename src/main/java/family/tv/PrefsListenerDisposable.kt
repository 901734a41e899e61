package family.tv

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

// Dispose the preference listener when the effect leaves the composition.
private class PrefsListenerDisposable(
    private val activity: MainActivity,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * This must be the same listener instance that was registered, or it stays attached.
     */
    override fun dispose() = activity.store.prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
