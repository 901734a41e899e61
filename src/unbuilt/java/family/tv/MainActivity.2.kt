package family.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

// State-backed properties for import, playback, captions, audio and feedback,
// plus a check for whether the app runs on a television.
class MainActivity : ComponentActivity() {
    /**
     * Each value lives in Compose snapshot state. The default policy compares by equality, so
     * assigning an equal value wakes no reader. All values start over when the activity is
     * recreated.
     */
    private val importUriState = mutableStateOf<Uri?>(null)
    private val autoLaunchState = mutableStateOf(false)
    private val browserState = mutableStateOf<String?>(null)
    private val personalCountryState = mutableStateOf<String?>(null)
    private val scheduleForState = mutableStateOf<Channel?>(null)
    private val numberForState = mutableStateOf<Channel?>(null)
    /**
     * Any change to this counter makes composables that read numberVersion recompose, even while
     * numberFor holds the same channel.
     */
    private val numberVersionState = mutableIntStateOf(0)
    private val availabilityState = mutableStateOf<String?>(null)
    /**
     * Any change here recomposes readers of healthVersion, independent of availability.
     */
    private val healthVersionState = mutableIntStateOf(0)
    private val viewerState = mutableStateOf<ViewerState?>(null)
    private val captionPreferenceState = mutableStateOf<CaptionPreference?>(null)
    private val captionOptionsState = mutableStateOf<List<CaptionOption>?>(null)
    private val captionDialogState = mutableStateOf(false)
    private val audioDialogState = mutableStateOf(false)
    /**
     * Starts true, so playback counts as running until set otherwise.
     */
    private val isPlayingState = mutableStateOf(true)
    private val playbackErrorState = mutableStateOf<String?>(null)
    private val feedbackState = mutableStateOf<String?>(null)
    /**
     * No backing field; every read and write goes through the matching state object.
     */
    private var importUri: Uri? get() = importUriState.value; set(value) { importUriState.value = value }
    internal var autoLaunch: Boolean get() = autoLaunchState.value; set(value) { autoLaunchState.value = value }

    internal var browser: String? get() = browserState.value; set(value) { browserState.value = value }
    internal var personalCountry: String? get() = personalCountryState.value; set(value) { personalCountryState.value = value }
    internal var scheduleFor: Channel? get() = scheduleForState.value; set(value) { scheduleForState.value = value }
    internal var numberFor: Channel? get() = numberForState.value; set(value) { numberForState.value = value }
    internal var numberVersion: Int get() = numberVersionState.intValue; set(value) { numberVersionState.intValue = value }
    private var availability: String? get() = availabilityState.value; set(value) { availabilityState.value = value }
    private var healthVersion: Int get() = healthVersionState.intValue; set(value) { healthVersionState.intValue = value }
    internal var viewer: ViewerState? get() = viewerState.value; set(value) { viewerState.value = value }
    internal var captionPreference: CaptionPreference? get() = captionPreferenceState.value; set(value) { captionPreferenceState.value = value }
    internal var captionOptions: List<CaptionOption>? get() = captionOptionsState.value; set(value) { captionOptionsState.value = value }
    private var captionDialog: Boolean get() = captionDialogState.value; set(value) { captionDialogState.value = value }
    private var audioDialog: Boolean get() = audioDialogState.value; set(value) { audioDialogState.value = value }
    internal var isPlaying: Boolean get() = isPlayingState.value; set(value) { isPlayingState.value = value }
    internal var playbackError: String? get() = playbackErrorState.value; set(value) { playbackErrorState.value = value }
    private var feedback: String? get() = feedbackState.value; set(value) { feedbackState.value = value }
    /**
     * Read anew on every access, never cached. The !! throws if the system returns no
     * UiModeManager, and only the television mode type counts, not desk, car or watch.
     */
    internal val television get() = getSystemService(UiModeManager::class.java)!!.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
