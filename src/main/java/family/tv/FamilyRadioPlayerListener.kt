/*
 * Keeps Compose state in step with a Media3 player and decides what a playback failure means.
 * After each batch of player events it copies the playing flag, the playback state and the media
 * id into screen state. It clears the error once audio is really playing. On an error it first
 * checks whether the failing item is the current probe target. If so, only the probe session
 * changes, along with the saved directory for "mine:" targets. Any other error sets the banner and
 * adds the current station to the failed set. loadDirectory and persistDirectory share one
 * preference key, and the tick tells the screen to reload.
 */
package family.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Mirrors player state into Compose state and records playback failures. */
internal class FamilyRadioPlayerListener(
    private val activePlayer: Player?,
    private val playing: MutableState<Boolean>,
    private val playbackState: MutableIntState,
    private val mediaIdState: MutableState<String?>,
    private val playbackError: MutableState<String?>,
    private val probe: MutableState<ProbeSession>,
    private val prefs: SharedPreferences,
    private val personalTick: MutableIntState,
    private val current: MutableState<RadioStation?>,
    private val failed: MutableState<Set<String>>,
) : Player.Listener {
    /**
     * Runs once per batch of events, so several changes in one batch cause one refresh. It reads
     * the constructor's activePlayer rather than the callback's player argument.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        refreshPlayback(activePlayer, playing, playbackState, mediaIdState)
        // isPlaying stays false while buffering or paused, so an old error stays visible until
        // audio actually runs.
        if (player.isPlaying) playbackError.value = null
    }

    override fun onPlayerError(error: PlaybackException) {
        val active = probe.value
        // A probe counts only when the target is non-blank and the current item's id is "rb:" plus
        // that target. For example, target "mine:7" matches media id "rb:mine:7". A blank target
        // never matches, so an idle session cannot swallow real errors.
        val activeProbe =
            active.targetId.isNotBlank() && activePlayer?.currentMediaItem?.mediaId == "rb:" + active.targetId
        if (activeProbe) {
            // The session is replaced by whatever observe returns, given the old session, the
            // failing media id and two fixed flags.
            probe.value = WorldwideRadio.observe(
                active,
                activePlayer?.currentMediaItem?.mediaId,
                false,
                true,
            )
            // Only personal-directory targets are written back, stamped with the current
            // wall-clock time of the failure.
            if (active.targetId.startsWith("mine:")) {
                val entries = loadDirectory(prefs)
                entries.markUnavailable(active.targetId, System.currentTimeMillis())
                persistDirectory(prefs, personalTick, entries)
            }
            // Returning here keeps a failed probe from raising the user-facing banner or adding to
            // the failed set.
            return
        }
        // If no station is current, only the message is set and the failed set is left unchanged.
        playbackError.value = "Station unavailable. Try SEEK or choose another station."
        current.value?.let { failed.value = failed.value + it.id }
    }
}

/** Copies the player's playing flag, state and media id into the screen's state. */
internal fun refreshPlayback(
    player: Player?,
    playing: MutableState<Boolean>,
    playbackState: MutableIntState,
    mediaId: MutableState<String?>,
) {
    // With a null player the screen shows not playing, STATE_IDLE and no media id.
    playing.value = player?.isPlaying == true
    playbackState.intValue = player?.playbackState ?: Player.STATE_IDLE
    mediaId.value = player?.currentMediaItem?.mediaId
}

/**
 * A missing or null preference value becomes empty text before it is parsed.
 */
internal fun loadDirectory(prefs: SharedPreferences): PersonalDirectory =
    PersonalDirectory(prefs.getString("radio.personal.v1", "") ?: "")

/** Writes My Stations back and bumps the tick that makes the screen reload it. */
internal fun persistDirectory(prefs: SharedPreferences, tick: MutableIntState, directory: PersonalDirectory) {
    // apply() commits in the background. The tick is bumped right after, so observers re-read
    // through loadDirectory using the same key.
    prefs.edit().putString("radio.personal.v1", directory.text()).apply()
    tick.intValue += 1
}
