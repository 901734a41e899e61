// Stand-in for Brave's window on a YouTube video page, as Android's accessibility framework shows it to a service: the address
// bar and the movie player with its "TAP TO UNMUTE" prompt; and the framework's part for the app's unmute service (`brave-video`).
package standin.host

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import family.tv.brave.BraveAudioService
import family.tv.brave.BraveWatch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class BravePage(private val address: String) {
    /** The prompt over the muted player; Brave gives it input focus when asked. */
    val unmute = node(text = "TAP TO UNMUTE", bounds = Rect(40, 600, 300, 680))

    /** The window's root: the address bar and the player, with the prompt while [muted]. */
    fun root(muted: Boolean): AccessibilityNodeInfo {
        val root = node(bounds = Rect(0, 0, 1920, 1080))
        val player = node(id = "com.brave.browser:id/movie_player", bounds = Rect(0, 100, 1280, 820))
        shadowOf(root).addChild(node(id = "com.brave.browser:id/url_bar", text = address))
        shadowOf(root).addChild(player)
        if (muted) shadowOf(player).addChild(unmute)
        return root
    }

    private fun node(id: String = "", text: String = "", bounds: Rect = Rect(0, 0, 100, 40)) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = BraveWatch.PACKAGE
            viewIdResourceName = id
            this.text = text
            setBoundsInScreen(bounds)
        }
}

/**
 * The framework's part once the app has opened a video in Brave: it connects the app's accessibility service and sends it
 * Brave's events with the window of the video page. The prompt takes focus when the service asks, and a centre press while
 * it has focus unmutes the video, so the prompt goes. Prints each action the service performs.
 */
fun braveVideo(device: Device) {
    val address = device.intents.lastOrNull { it.component?.packageName == BraveWatch.PACKAGE }?.dataString
        ?: return println("? the app has opened no video in Brave")
    val page = BravePage(address)
    val service = Robolectric.buildService(BraveAudioService::class.java).create().get()
    val shadow = shadowOf(service)
    // The system's global actions of Android 13 and later, the D-pad's among them.
    shadow.setSystemActions(listOf(1, 2, 3, 16, 17, 18, 19, 20).map { AccessibilityNodeInfo.AccessibilityAction(it, null) })
    ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    println("accessibility: ${BraveAudioService::class.java.simpleName} connected")
    shadowOf(page.unmute).setOnPerformActionListener { action, _ ->
        println("accessibility: the service performs ${AccessibilityNodeInfo.AccessibilityAction(action, null)} on the unmute prompt")
        if (action == AccessibilityNodeInfo.ACTION_FOCUS) page.unmute.isFocused = true
        true
    }
    var muted = true
    fun event(type: Int) {
        shadow.setRootInActiveWindow(page.root(muted))
        println("accessibility: Brave ${AccessibilityEvent.eventTypeToString(type)} at $address${if (muted) " (muted)" else ""}")
        service.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = BraveWatch.PACKAGE })
        device.settle()
    }
    event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
    if (page.unmute.isFocused) event(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    shadow.globalActionsPerformed.forEach { println("accessibility: the service performs global action ${if (it == AccessibilityService.GLOBAL_ACTION_DPAD_CENTER) "DPAD_CENTER" else it}") }
    if (page.unmute.isFocused && AccessibilityService.GLOBAL_ACTION_DPAD_CENTER in shadow.globalActionsPerformed) {
        muted = false
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }
}
