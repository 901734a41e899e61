package family.tv

import android.os.SystemClock
import android.util.Log

// Logs the time elapsed since a navigation started, stage by stage.
object NavigationTrace {
    @Volatile
    var route: String = ""
        private set

    @Volatile
    var startedAtMs: Long = 0L
        private set

    fun start(route: String, nowMs: Long = SystemClock.uptimeMillis()) {
        this.route = route
        startedAtMs = nowMs
        Log.i("FamilyTvNav", "$route callback 0ms")
    }

    // A stage starting with "compose" ends the current trace.
    fun stage(stage: String, nowMs: Long = SystemClock.uptimeMillis()): Long {
        // Route is read once, so a compose stage still logs the route it clears.
        val current = route
        if (current.isEmpty()) return 0L
        // A clock reading before the start logs 0ms.
        val elapsed = (nowMs - startedAtMs).coerceAtLeast(0L)
        if (stage.startsWith("compose")) route = ""
        Log.i("FamilyTvNav", "$current $stage ${elapsed}ms")
        return elapsed
    }
}
