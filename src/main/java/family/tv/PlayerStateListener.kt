/*
 * Copies Media3 player events into the activity's status, playing flag, caption options and error
 * fields. Changes to state and to the playing flag call syncPlaybackScreen last, so the refresh
 * sees the values just set. Errors instead set the status and error text and then show the viewer
 * with the current uptime.
 */
package family.tv

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource

internal class PlayerStateListener(private val activity: MainActivity) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Idle and any other state show the prompt to choose a channel.
        activity.status = when (state) {
            Player.STATE_BUFFERING -> "Connecting…"
            Player.STATE_READY -> "Ready · Listo"
            Player.STATE_ENDED -> "Playback ended"
            else -> "Choose a channel · Elige un canal"
        }
        activity.syncPlaybackScreen()
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        activity.isPlaying = playing
        if (playing) {
            // Once playing starts, the status and any earlier error are cleared.
            activity.status = ""
            activity.playbackError = null
        }
        activity.syncPlaybackScreen()
    }

    override fun onTracksChanged(tracks: Tracks) {
        activity.captionOptions = Captions.options(tracks)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Follows the cause chain, starting with the error itself, to the first HTTP
        // invalid-response exception; without one the code is null.
        val responseCode = generateSequence(error as Throwable) { throwable -> throwable.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode
        // Radio items get only the error code name; other items also pass the HTTP code.
        activity.status = if (activity.selected?.radio == true) Rules.playbackError(error.errorCodeName) else TvRules.error(error.errorCodeName, responseCode)
        activity.playbackError = activity.status
        activity.viewer = activity.viewer.show(SystemClock.uptimeMillis())
    }
}
