// Stand-in for androidx.activity.compose.setContent: hosts the Activity's Compose content in a desktop ImageComposeScene.
package androidx.activity.compose

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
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
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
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
    private val back = BackInput()
    private val navigation = object : NavigationEventDispatcherOwner {
        override val navigationEventDispatcher = NavigationEventDispatcher().apply { addInput(back) }
    }
    val scene: ImageComposeScene

    init {
        val metrics = activity.resources.displayMetrics
        scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density, configuration.value.fontScale), Dispatchers.Main) {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalConfiguration provides configuration.value,
                LocalLifecycleOwner provides activity,
                LocalNavigationEventDispatcherOwner provides navigation,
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

    /**
     * Offers an Android key to the content; an unused D-pad press moves focus, as Android's ComposeView does.
     * An open dialog or popup (a layer of the scene) takes Back and the D-pad, as its own window does on Android.
     */
    @OptIn(InternalComposeUiApi::class)
    fun sendKey(event: AndroidKeyEvent): Boolean {
        val type = if (event.action == AndroidKeyEvent.ACTION_UP) KeyEventType.KeyUp else KeyEventType.KeyDown
        val key = keys[event.keyCode] ?: Key.Unknown
        val direction = when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
            else -> null
        }
        // A focused text field hands the remote's D-pad on to focus, as Compose's text fields on Android do.
        val editing = direction != null && scene.semanticsOwners.any { owner ->
            owner.getAllSemanticsNodes(mergingEnabled = false).any { SemanticsProperties.EditableText in it.config && it.config.getOrElse(SemanticsProperties.Focused) { false } }
        }
        if (!editing && scene.sendKeyEvent(KeyEvent(key, type, nativeEvent = event))) return true
        if (event.keyCode == AndroidKeyEvent.KEYCODE_BACK && back.taken) { if (type == KeyEventType.KeyUp) back.press(); return true }
        if (direction == null) return false
        return type == KeyEventType.KeyDown && (moveLayerFocus(direction) ?: focusManager?.moveFocus(direction)) == true
    }

    /** In the top layer's focusable controls: from the focused one to the nearest that way (as Android's focus search weighs it), else to the first. */
    private fun moveLayerFocus(direction: FocusDirection): Boolean? {
        val nodes = scene.semanticsOwners.drop(1).lastOrNull()?.getAllSemanticsNodes(mergingEnabled = false)
            ?.filter { SemanticsActions.RequestFocus in it.config }?.ifEmpty { null } ?: return null
        val focused = nodes.firstOrNull { it.config.getOrElse(SemanticsProperties.Focused) { false } }
        // A list that scrolls that way first brings in its next rows (the press after moves focus to them), before focus leaves it.
        val list = generateSequence(focused) { it.parent }.firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config }
        val range = list?.config?.get(SemanticsProperties.VerticalScrollAxisRange)
        val step = when (direction) { FocusDirection.Down -> 1f; FocusDirection.Up -> -1f; else -> 0f } * (list?.boundsInRoot?.height ?: 0f) / 2
        val from = focused?.boundsInRoot
        val next = if (from == null) nodes.first() else nodes.mapNotNull { node ->
            val to = node.boundsInRoot
            val d = to.center - from.center
            // Edge to edge along the way, centre to centre across it.
            val (ahead, major, minor) = when (direction) {
                FocusDirection.Up -> Triple(-d.y, from.top - to.bottom, d.x)
                FocusDirection.Down -> Triple(d.y, to.top - from.bottom, d.x)
                FocusDirection.Left -> Triple(-d.x, from.left - to.right, d.y)
                else -> Triple(d.x, to.left - from.right, d.y)
            }
            if (ahead > 0) node to 13 * major.coerceAtLeast(0f).let { it * it } + minor * minor else null
        }.minByOrNull { it.second }?.first
        if (range != null && list != null && next?.boundsInRoot?.let { list.boundsInRoot.contains(it.center) } != true &&
            (step > 0 && range.value() < range.maxValue() || step < 0 && range.value() > 0f)) {
            return list.config[SemanticsActions.ScrollBy].action?.invoke(0f, step)
        }
        next?.config?.get(SemanticsActions.RequestFocus)?.action?.invoke()
        return true
    }

    /** The remote's Back for what listens on the navigation dispatcher: Compose dialogs and popups dismiss on it. */
    private class BackInput : NavigationEventInput() {
        var taken = false
        override fun onHasEnabledHandlersChanged(hasEnabledHandlers: Boolean) { taken = hasEnabledHandlers }
        fun press() = dispatchOnBackCompleted()
    }

    companion object {
        init {
            // Compose desktop posts some of a scene's own work to Skiko's Swing dispatcher, the AWT event thread: RectManager's
            // rect callbacks, which also defragment its RectList. The scenes here run on the main looper, so that work runs there
            // too, between frames as on Android; on the AWT thread it raced the layout pass ("LayoutNode N not found in RectList").
            Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
                override fun dispatchEvent(event: AWTEvent) {
                    if (event is InvocationEvent) Handler(Looper.getMainLooper()).post(event::dispatch) else super.dispatchEvent(event)
                }
            })
        }
        private val hosts = WeakHashMap<Activity, ComposeHost>()
        fun of(activity: Activity): ComposeHost? = hosts[activity]

        private val keys = mapOf(
            AndroidKeyEvent.KEYCODE_DPAD_UP to Key.DirectionUp, AndroidKeyEvent.KEYCODE_DPAD_DOWN to Key.DirectionDown,
            AndroidKeyEvent.KEYCODE_DPAD_LEFT to Key.DirectionLeft, AndroidKeyEvent.KEYCODE_DPAD_RIGHT to Key.DirectionRight,
            AndroidKeyEvent.KEYCODE_DPAD_CENTER to Key.DirectionCenter, AndroidKeyEvent.KEYCODE_ENTER to Key.Enter,
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER to Key.NumPadEnter, AndroidKeyEvent.KEYCODE_BACK to Key.Back,
            AndroidKeyEvent.KEYCODE_ESCAPE to Key.Escape, AndroidKeyEvent.KEYCODE_TAB to Key.Tab,
            AndroidKeyEvent.KEYCODE_DEL to Key.Backspace, AndroidKeyEvent.KEYCODE_SPACE to Key.Spacebar,
            AndroidKeyEvent.KEYCODE_CHANNEL_UP to Key.ChannelUp, AndroidKeyEvent.KEYCODE_CHANNEL_DOWN to Key.ChannelDown,
            AndroidKeyEvent.KEYCODE_MENU to Key.Menu, AndroidKeyEvent.KEYCODE_INFO to Key.Info,
        )
    }
}
