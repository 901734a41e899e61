/*
 * Caps search text at 100 characters, prefers externally changed text over the local draft, and
 * closes the keyboard on a released Back or Escape key.
 */
package family.tv

import android.view.KeyEvent

object RadioSearchText {
    fun typed(incoming: String): String = incoming.take(100)

    fun afterExternal(published: String, external: String, draft: String): String =
        if (external != published) external.take(100) else draft

    fun backClosesKeyboard(keyboardOpen: Boolean, keyCode: Int, action: Int): Boolean =
        keyboardOpen && keyCode in setOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE) &&
            action == KeyEvent.ACTION_UP
}
