package family.tv.brave

import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.net.Uri
import android.os.SystemClock
import java.util.Locale

/**
 * Brave × YouTube: recognising YouTube links, opening them in Brave and
 * building the tap gesture for the player.
 */
object BraveWatch {

    const val PACKAGE = "com.brave.browser"

    /** The Chrome intent dispatcher activity inside Brave, target of [intent]. */
    const val DISPATCHER = "com.google.android.apps.chrome.IntentDispatcher"

    /** Time budget of one Brave attempt, in milliseconds. */
    const val ATTEMPT_MS = 45_000L

    /** The shape of a YouTube video ID. */
    private val idPattern = Regex("^[A-Za-z0-9_-]{11}$")

    private val hosts = setOf("youtube.com", "m.youtube.com", "youtu.be")

    /**
     * The 11-character YouTube video ID, or null as soon as the shape carries
     * the slightest doubt.
     */
    fun videoId(url: String): String? {
        // Only the first word and line are kept, so "youtu.be/X extra" parses as "youtu.be/X".
        val cleaned = url.trim().substringBefore(" ").substringBefore("\n")
        val absolute = when {
            cleaned.startsWith("https://") || cleaned.startsWith("http://") -> cleaned
            cleaned.startsWith("m.youtube.com") || cleaned.startsWith("youtube.com")
                || cleaned.startsWith("www.youtube.com")
                || cleaned.startsWith("youtu.be") -> "https://$cleaned"
            else -> return null
        }
        val uri = runCatching { android.net.Uri.parse(absolute) }.getOrNull()
            ?: return null
        val host = uri.host?.lowercase(java.util.Locale.ROOT)
            ?.removePrefix("www.") ?: return null
        if (host !in hosts) return null
        val id = when {
            // "youtu.be/ID/" gives "ID", because trim('/') strips slashes at both ends.
            host == "youtu.be" -> uri.path?.trim('/')
            // Only "/watch?v=" is read. Other paths such as "/shorts/…" give no ID.
            uri.path == "/watch" -> uri.getQueryParameter("v")
            else -> null
        }
        return id?.takeIf { idPattern.matches(it) }
    }

    fun isYouTube(url: String): Boolean {
        val host = runCatching { android.net.Uri.parse(url).host }.getOrNull()
            ?.lowercase(java.util.Locale.ROOT)
            ?.removePrefix("www.")
            ?: return false
        // This accepts more than [videoId], including any "*.youtube.com" host. Such URLs still
        // open, but without an audio session.
        return host == "youtube.com" || host == "m.youtube.com"
            || host == "youtu.be" || host.endsWith(".youtube.com")
    }

    /** VIEW + explicit Brave dispatcher component + NEW_TASK. */
    fun intent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setClassName(PACKAGE, DISPATCHER)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Opens the URL in Brave and, if armed, [BraveAudioSession] takes over.
     * If Brave cannot be started, the attempt is recorded as failed instead.
     *
     * @return false if the URL is not YouTube or Brave could not be started.
     */
    internal fun open(
        context: Context,
        url: String,
        request: BraveOpen = BraveOpen(),
    ): Boolean {
        if (!isYouTube(url)) return false
        val radioAction = RadioOwnership.open(
            stationId = request.stationId,
            wasPlaying = request.radioPlaying,
            mode = if (request.mode == BraveOpenMode.VIDEO_AUDIO) RoomMode.VIDEO_AUDIO else RoomMode.VISUAL,
        )
        // The resume callback is armed before the radio can be paused.
        BraveAudioSession.armResume(request.resume)
        if (radioAction.pauseRadio) request.pause()
        val id = videoId(url)
        // An audio session begins only when an ID was found and the store is armed.
        val attempt = if (id != null && BraveAudioStore.armed(context)) {
            BraveAudioSession.begin(id, keepSuspension = radioAction.pauseRadio)
        } else {
            null
        }
        attempt?.allowUnmute = radioAction.unmuteExternal
        if (radioAction.pauseRadio) BraveAudioSession.suspendedRadio = true

        // A failed start, such as Brave not being installed, is caught and reported as false.
        val started = runCatching { context.startActivity(intent(url)) }.isSuccess
        if (!started) {
            if (attempt != null) {
                BraveAudioSession.finish(
                    attempt,
                    "brave-not-started",
                    ExternalAudio.SILENT,
                )
            } else {
                BraveAudioSession.returned(ExternalAudio.SILENT)
            }
            return false
        }
        // Uptime is used, so wall-clock changes cannot skew the attempt timing.
        attempt?.braveStartedAt = SystemClock.uptimeMillis()
        return true
    }

    /**
     * The safe tap site inside the player: its center, or a point to the right
     * when the center falls on the unmute control. Null when the player is too
     * small or no point outside the unmute control is found.
     */
    fun safeTap(player: RectI, unmute: RectI?): Pair<Int, Int>? {
        // Players smaller than 400×240 pixels get no tap.
        if (player.width < 400 || player.height < 240) return null
        var x = player.centerX
        var y = player.centerY
        if (unmute?.contains(x, y) == true) {
            // The tap moves to 62% of the width: with left 100 and width 1000, x becomes 720.
            x = player.left + player.width * 62 / 100
            y = player.centerY
        }
        if (!player.contains(x, y)) return null
        // The moved point may still hit the unmute control; then no tap is given.
        if (unmute?.contains(x, y) == true) return null
        return x to y
    }

    /** A single tap at ([x], [y]) held for [holdMs] milliseconds. */
    fun tap(x: Int, y: Int, holdMs: Long): GestureDescription {
        // A single-point path with one stroke starting at 0 ms acts as a tap held for holdMs.
        val path = Path().apply { moveTo(x.toFloat(), y.toFloat()) }
        val stroke = GestureDescription.StrokeDescription(path, 0, holdMs)
        return GestureDescription.Builder().addStroke(stroke).build()
    }
}
