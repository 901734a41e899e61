/*
 * Watches accessibility events from the Brave browser while a BraveAudioSession attempt is open,
 * and ends that attempt on timeout, on leaving Brave, or on the decision BraveScan returns. Each
 * event rebuilds the scan by walking the whole window tree; the walk feeds every node to the scan
 * and returns a copy of a "TAP TO UNMUTE" node that sits under a movie_player ancestor. On a Focus
 * decision with unmuting allowed, focusThenCenter first requests input focus on that node, then
 * posts deliverCenter. deliverCenter rescans and sends one global DPAD center only if the gate,
 * the step and the gesture claim all agree. Nodes obtained here are recycled in finally blocks.
 */
package family.tv.brave

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class BraveAudioService : AccessibilityService() {
    /**
     * Created lazily, so mainLooper is read only after the service is attached to its context.
     */
    private val handler by lazy { Handler(mainLooper) }
    /**
     * Video id the 45 s timer was last armed for; the timer is restarted only when the current
     * attempt's video differs.
     */
    private var watched = ""
    /**
     * Reads current when it fires, so it expires whichever attempt is open then, and only if no
     * audio time was recorded.
     */
    private val timeout = Runnable {
        val attempt = BraveAudioSession.current ?: return@Runnable
        if (!attempt.finished && attempt.audioAt == 0L) {
            BraveAudioSession.finish(attempt, "expired")
        }
    }
    override fun onServiceConnected() {
        instance = this
        // A service that connects while the store is not armed turns itself off straight away.
        if (!BraveAudioStore.armed(this)) disableSelf()
    }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (!BraveAudioStore.armed(this)) return
        val attempt = BraveAudioSession.current ?: return
        if (attempt.finished) return
        // Events whose package name is null also count as leaving Brave, because null never equals
        // the package string.
        if (event.packageName?.toString() != "com.brave.browser") {
            BraveAudioSession.finish(attempt, "left-brave")
            return
        }
        // Later events for the same video do not push the deadline back, so an attempt gets 45_000
        // ms from its first event.
        if (watched != attempt.videoId) {
            watched = attempt.videoId
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, 45_000L)
        }
        // Without a root window the event is dropped and the attempt stays open.
        val root = rootInActiveWindow ?: return
        if (root.packageName?.toString() != "com.brave.browser") {
            root.recycle()
            BraveAudioSession.finish(attempt, "left-brave")
            return
        }
        // A new scan per event, so nothing found in an earlier tree carries over.
        val scan = BraveScan()
        scan.expected = attempt.videoId
        val button = walk(root, scan)
        try {
            // Logged at most once per attempt, when the unmute node is still present after the
            // DPAD gesture.
            if (attempt.gestureAt != 0L && scan.unmute != null && !attempt.noticeLogged) {
                attempt.noticeLogged = true
                Log.i("FamilyTvBrave", "notice-remains video=${attempt.videoId}")
            }
            // Uses the uptime clock, the same one the attempt's timestamps are taken from.
            when (val decision = scan.decision(attempt, SystemClock.uptimeMillis())) {
                BraveDecision.Heard -> BraveAudioSession.finish(attempt, "audio-visible")
                is BraveDecision.Cancel -> BraveAudioSession.finish(attempt, decision.reason)
                // With unmuting not allowed, "visual" is stored in refreshResult so this line is
                // logged only once per attempt.
                BraveDecision.Focus -> if (attempt.allowUnmute) focusThenCenter(button, attempt)
                else if (attempt.refreshResult != "visual") {
                    attempt.refreshResult = "visual"
                    Log.i(
                        "FamilyTvBrave",
                        "visual video=${attempt.videoId} unmute=skipped radio=kept"
                    )
                }

                BraveDecision.Wait -> Unit
            }
        } finally {
            // The button is a separate copy from obtain, so it needs its own recycle besides the
            // root.
            button?.recycle()
            root.recycle()
        }
    }
    /**
     * Stops once the attempt has finished, a gesture has been claimed, or a center is already
     * queued.
     */
    private fun focusThenCenter(button: AccessibilityNodeInfo?, attempt: BraveAttempt) {
        if (attempt.finished || attempt.gestureAt != 0L || attempt.centerPosted) {
            return
        }
        button ?: return
        val refresh = button.refresh()
        val focused = refresh && button.isFocused
        Log.i(
            "FamilyTvBrave",
            "node video=${attempt.videoId} refresh=$refresh inputFocus=$focused a11yFocus=${button.isAccessibilityFocused}"
        )
        // The first three inputs and the sixth are fixed, so only refresh, input focus and whether
        // focus was already requested can change the step.
        when (BraveUnmute.step(true, true, true, refresh, focused, false, attempt.focusAt != 0L)) {
            BraveUnmuteStep.NONE -> if (attempt.focusResult != "lost") {
                attempt.focusResult = "lost"
                Log.i("FamilyTvBrave", "focus-lost video=${attempt.videoId} refresh=$refresh")
            }

            BraveUnmuteStep.REQUEST_FOCUS -> {
                val result = button.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
                // Setting focusAt makes later calls pass true as the last step input.
                attempt.focusAt = SystemClock.uptimeMillis()
                attempt.focusResult = result.toString()
                Log.i(
                    "FamilyTvBrave",
                    "focus video=${attempt.videoId} result=$result refresh=$refresh inputFocus=false"
                )
                // A rejected focus request ends the attempt, so no center is posted.
                if (!result) BraveAudioSession.finish(attempt, "focus-rejected")
            }

            BraveUnmuteStep.CENTER -> {
                if (attempt.focusResult.isEmpty()) attempt.focusResult = "already"
                // Set before posting so later events do not queue a second center while one is
                // pending.
                attempt.centerPosted = true
                val videoId = attempt.videoId
                // The video id is captured so deliverCenter can drop the post if another attempt
                // has replaced this one.
                handler.post { deliverCenter(videoId) }
            }
        }
    }
    private fun deliverCenter(videoId: String) {
        val attempt = BraveAudioSession.current ?: return
        if (attempt.videoId != videoId || attempt.finished || attempt.gestureAt != 0L) return
        // GLOBAL_ACTION_DPAD_CENTER exists only from API 33, so older devices end the attempt
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            BraveAudioSession.finish(attempt, "dpad-unavailable")
            return
        }
        val root = rootInActiveWindow
        if (root == null) {
            // Clearing the flag lets the next event post the center again; a non-Brave window
            // below does not clear it.
            attempt.centerPosted = false
            Log.i("FamilyTvBrave", "window video=$videoId package=none")
            return
        }
        if (root.packageName?.toString() != "com.brave.browser") {
            Log.i("FamilyTvBrave", "window video=$videoId package=${root.packageName}")
            root.recycle()
            return
        }
        val scan = BraveScan()
        scan.expected = videoId
        val button = walk(root, scan)
        val window = root.window
        try {
            val system = systemDpadListed()
            val refresh = button?.refresh() == true
            val focused = refresh && button?.isFocused == true
            val access = button?.isAccessibilityFocused == true
            attempt.systemDpad = system.toString()
            attempt.refreshResult = refresh.toString()
            attempt.inputFocused = focused.toString()
            val node = button != null && scan.unmute != null
            // Suppression needs a confirmed scan with no foreign address.
            val suppressed = scan.confirmed && !scan.foreignAddress
            val gate = BraveDpad.gate(BraveFocus(refresh, focused, access, node, suppressed))
            Log.i(
                "FamilyTvBrave",
                "ready video=$videoId package=${root.packageName} class=${
                    root.className?.toString()?.substringAfterLast('.') ?: ""
                } windowType=${window?.type ?: -1} unmute=${scan.unmute != null} refresh=$refresh inputFocus=$focused a11yFocus=$access systemDpad=$system gate=$gate"
            )
            if (gate != BraveFocusGate.SEND) return
            if (BraveUnmute.step(true, node, suppressed, refresh, focused, false, true) != BraveUnmuteStep.CENTER) return
            // claimGesture is the last check before the send; if it returns false, nothing is
            // sent.
            if (!attempt.claimGesture(SystemClock.uptimeMillis())) return
            val result = performGlobalAction(GLOBAL_ACTION_DPAD_CENTER)
            attempt.gestureResult = result.toString()
            Log.i(
                "FamilyTvBrave",
                "dpad video=$videoId sent=$result effect=pending systemDpad=$system"
            )
            // A true result leaves the attempt open, so later scans must still show audio for it
            // to end as heard.
            if (!result) BraveAudioSession.finish(attempt, "dpad-false")
        } finally {
            window?.recycle()
            button?.recycle()
            root.recycle()
        }
    }
    private fun systemDpadListed(): Boolean {
        // systemActions needs API 30; any failure reading them counts as an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return BraveDpad.listed(runCatching { systemActions.map(AccessibilityNodeInfo.AccessibilityAction::getId) }
            .getOrElse { emptyList() })
    }
    /**
     * Depth-first pre-order walk that visits every node but keeps only the first match; for
     * example, when the root matches, matches among its children are recycled.
     */
    private fun walk(root: AccessibilityNodeInfo, scan: BraveScan): AccessibilityNodeInfo? {
        val bounds = Rect()
        root.getBoundsInScreen(bounds)
        val id = root.viewIdResourceName.orEmpty()
        val text = root.text?.toString().orEmpty()
        val description = root.contentDescription?.toString().orEmpty()
        scan.visit(
            id,
            text,
            description,
            root.isPassword,
            RectI(bounds.left, bounds.top, bounds.right, bounds.bottom)
        )
        // A copy is taken because the caller recycles the child it passed in.
        var found =
            if (isUnmute(root) && insideMoviePlayer(root)) AccessibilityNodeInfo.obtain(root) else null
        for (i in 0 until root.childCount) {
            val child = root.getChild(i) ?: continue
            val candidate = try {
                walk(child, scan)
            } finally {
                child.recycle()
            }
            if (found == null) found = candidate else candidate?.recycle()
        }
        return found
    }
    private fun isUnmute(node: AccessibilityNodeInfo): Boolean {
        // Password nodes and other packages never match; the text or the description must equal
        // the label, ignoring case.
        if (node.isPassword || node.packageName?.toString() != "com.brave.browser") return false
        return node.text?.toString().orEmpty().equals("TAP TO UNMUTE", true) ||
                node.contentDescription?.toString().orEmpty().equals("TAP TO UNMUTE", true)
    }
    private fun insideMoviePlayer(node: AccessibilityNodeInfo): Boolean {
        // Checks at most six ancestors, starting at the parent, for an id ending in movie_player,
        // and recycles each ancestor it fetches.
        var cursor: AccessibilityNodeInfo? = node.parent ?: return false
        repeat(6) {
            val current = cursor ?: return false
            val matched = current.viewIdResourceName.orEmpty().endsWith("movie_player")
            val parent = if (matched) null else current.parent
            current.recycle()
            if (matched) return true
            cursor = parent
        }
        // After six misses the cursor holds a seventh ancestor that was fetched but never checked.
        cursor?.recycle()
        return false
    }
    override fun onInterrupt() {
        // An interrupted service ends any open attempt.
        BraveAudioSession.current?.let { BraveAudioSession.finish(it, "interrupted") }
    }
    override fun onDestroy() {
        handler.removeCallbacks(timeout)
        // The identity check keeps a newer instance registered if an older one is destroyed later.
        if (instance === this) instance = null
        super.onDestroy()
    }
    companion object {
        @Volatile
        private var instance: BraveAudioService? = null
        fun stop() {
            // Does nothing when no instance is connected.
            instance?.disableSelf()
        }
    }
}
