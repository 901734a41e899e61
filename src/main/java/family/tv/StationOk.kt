/*
 * Turns one key event on a station row or its favorite toggle into a Decision of flags for the
 * caller to act on. decide depends only on its arguments and keeps no state between calls.
 */
package family.tv

import android.view.KeyEvent

object StationOk {
    data class Decision(
        val play: Boolean = false,
        val favorite: Boolean = false,
        val moveToFavorite: Boolean = false,
        val moveToStation: Boolean = false,
        val consume: Boolean = false
    )

    enum class Target { STATION, FAVORITE }

    fun decide(
        target: Target,
        keyCode: Int,
        action: Int,
        longPress: Boolean,
        gestureLong: Boolean = false
    ): Decision {
        // Center, Enter and numpad Enter all count as select.
        val selectKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        // DPAD_LEFT counts as back, so pressing left on the favorite toggle returns focus to the
        // station.
        val backKey = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT

        if (target == Target.STATION && selectKey && action == KeyEvent.ACTION_DOWN && longPress) {
            // Long press on a station moves focus to its favorite toggle.
            return Decision(moveToFavorite = true, consume = true)
        }
        if (target == Target.STATION && selectKey && action == KeyEvent.ACTION_UP &&
            (longPress || gestureLong)
        ) {
            // key-up after hold — consume; the move was already fired on DOWN.
            return Decision(consume = true)
        }
        // This is reached only when neither hold flag is set, so a short press plays on key-up.
        // The play decision leaves consume false.
        if (target == Target.STATION && selectKey && action == KeyEvent.ACTION_UP) {
            return Decision(play = true)
        }
        if (target == Target.FAVORITE && selectKey) {
            // A held select on the toggle is only consumed. longPress blocks both actions, but
            // gestureLong blocks only DOWN, so a gesture-long UP still toggles the favorite.
            if (longPress || (action == KeyEvent.ACTION_DOWN && gestureLong)) {
                return Decision(consume = true)
            }
            if (action == KeyEvent.ACTION_UP) {
                return Decision(favorite = true)
            }
        }
        if (target == Target.FAVORITE && backKey && action == KeyEvent.ACTION_DOWN) {
            return Decision(moveToStation = true, consume = true)
        }
        // Any other key or action, including a select DOWN without a hold, gives all-false flags,
        // so the event is not consumed.
        return Decision()
    }
}
