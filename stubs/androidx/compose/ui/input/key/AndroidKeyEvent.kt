// Stand-in for Android Compose's KeyEvent.nativeKeyEvent, which desktop shadows with a member returning its own internal event: the android.view.KeyEvent the host sent.
package androidx.compose.ui.input.key

import android.view.KeyEvent as AndroidKeyEvent

val KeyEvent.androidKeyEvent: AndroidKeyEvent
    get() = nativeKeyEvent.let { it.javaClass.getMethod("getNativeEvent").invoke(it) as AndroidKeyEvent }
