// Stand-in for androidx.core.view WindowCompat, WindowInsetsControllerCompat, WindowInsetsCompat and ViewCompat over the platform window APIs.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) = window.setDecorFitsSystemWindows(decorFitsSystemWindows)

    /**
     * The view argument is ignored and the API 30 controller is called directly; androidx
     * WindowCompat also serves older releases.
     */
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window.insetsController!!)
}

class WindowInsetsControllerCompat(private val controller: WindowInsetsController) {
    var systemBarsBehavior: Int
        get() = controller.systemBarsBehavior
        set(value) { controller.systemBarsBehavior = value }

    fun hide(types: Int) = controller.hide(types)

    fun show(types: Int) = controller.show(types)

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun isVisible(type: Int) = insets.isVisible(type)

    object Type {
        fun systemBars() = WindowInsets.Type.systemBars()
        fun statusBars() = WindowInsets.Type.statusBars()
        fun navigationBars() = WindowInsets.Type.navigationBars()
    }
}

object ViewCompat {
    fun getRootWindowInsets(view: View) = view.rootWindowInsets?.let(::WindowInsetsCompat)
}
