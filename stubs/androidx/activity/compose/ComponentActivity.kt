// Stand-in for androidx.activity.compose.setContent: hosts the Activity's Compose content in a desktop ImageComposeScene.
package androidx.activity.compose

import android.app.Activity
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val host = ComposeHost.of(this) ?: ComposeHost(this)
    host.content.value = content
}

/**
 * The screen of one Activity: its content drawn by an ImageComposeScene the size of the display.
 * A host gets it with [of], draws it with [render] and sends remote keys through the Activity's
 * dispatchKeyEvent, which offers them here first.
 */
class ComposeHost internal constructor(val activity: ComponentActivity) {
    internal val content = mutableStateOf<@Composable () -> Unit>({})
    private val configuration = mutableStateOf(Configuration(activity.resources.configuration))
    private var focusManager: FocusManager? = null
    val scene: ImageComposeScene

    init {
        val metrics = activity.resources.displayMetrics
        scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density, configuration.value.fontScale), Dispatchers.Main) {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalConfiguration provides configuration.value,
                LocalLifecycleOwner provides activity,
            ) {
                val focus = LocalFocusManager.current
                SideEffect { focusManager = focus }
                content.value()
            }
        }
        hosts[activity] = this
        activity.contentKeys = ::sendKey
        activity.configurationListeners += { config ->
            configuration.value = Configuration(config)
            val size = activity.resources.displayMetrics
            scene.constraints = Constraints.fixed(size.widthPixels, size.heightPixels)
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) { hosts.remove(activity); scene.close() }
        })
    }

    /** Draws the current frame (at the Android clock's time) and encodes it as PNG. */
    fun render(): ByteArray = scene.render(SystemClock.uptimeMillis() * 1_000_000).encodeToData(EncodedImageFormat.PNG)!!.bytes

    /** Offers an Android key to the content; an unused D-pad press moves focus, as Android's ComposeView does. */
    @OptIn(InternalComposeUiApi::class)
    fun sendKey(event: AndroidKeyEvent): Boolean {
        val type = if (event.action == AndroidKeyEvent.ACTION_UP) KeyEventType.KeyUp else KeyEventType.KeyDown
        val key = keys[event.keyCode] ?: Key.Unknown
        if (scene.sendKeyEvent(KeyEvent(key, type, nativeEvent = event))) return true
        val direction = when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
            else -> return false
        }
        return type == KeyEventType.KeyDown && focusManager?.moveFocus(direction) == true
    }

    companion object {
        private val hosts = WeakHashMap<Activity, ComposeHost>()
        fun of(activity: Activity): ComposeHost? = hosts[activity]

        private val keys = mapOf(
            AndroidKeyEvent.KEYCODE_DPAD_UP to Key.DirectionUp, AndroidKeyEvent.KEYCODE_DPAD_DOWN to Key.DirectionDown,
            AndroidKeyEvent.KEYCODE_DPAD_LEFT to Key.DirectionLeft, AndroidKeyEvent.KEYCODE_DPAD_RIGHT to Key.DirectionRight,
            AndroidKeyEvent.KEYCODE_DPAD_CENTER to Key.DirectionCenter, AndroidKeyEvent.KEYCODE_ENTER to Key.Enter,
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER to Key.NumPadEnter, AndroidKeyEvent.KEYCODE_BACK to Key.Back,
            AndroidKeyEvent.KEYCODE_ESCAPE to Key.Escape, AndroidKeyEvent.KEYCODE_TAB to Key.Tab,
            AndroidKeyEvent.KEYCODE_DEL to Key.Backspace, AndroidKeyEvent.KEYCODE_SPACE to Key.Spacebar,
        )
    }
}
