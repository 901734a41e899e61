package family.tv

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import family.tv.musicvision.HomeFrame
import family.tv.musicvision.HomeVisualPolicy

private const val RADIO_PREVIEW_ID = "family-home-fox-weather-preview"
private const val RADIO_PREVIEW_URL = "https://247wlive.foxweather.com/stream/index.m3u8"

class MainActivity : ComponentActivity() {
    var radioPausedForPreview = false

    private fun homeFrame(): HomeFrame {
        val mediaId = player?.currentMediaItem?.mediaId
        // Buffering counts as playing so the home visuals do not flicker while a stream loads.
        val playing = player?.let { it.playbackState == Player.STATE_READY || it.playbackState == Player.STATE_BUFFERING } ?: false
        val radioEngaged = HomeVisualPolicy.radioEngaged(mediaId, playing)
        return HomeVisualPolicy.frame(mediaId, radioEngaged, radioPausedForPreview, HomeVisualPolicy.userTv(mediaId, playing))
    }

    fun startHomePreview() {
        val session = player ?: return
        if (!HomeVisualPolicy.allowsAutomaticPreview(page)) return
        // The URL is checked before the player is touched, so a rejection leaves current playback
        // as it was.
        if (!Rules.safeStream(RADIO_PREVIEW_URL)) {
            Log.w("FamilyHomePreview", "Preview URL rejected")
            return
        }
        // If the preview is already loaded, resume it instead of rebuilding it; an idle player
        // must be prepared again before play can start.
        if (session.currentMediaItem?.mediaId == RADIO_PREVIEW_ID) {
            if (session.playbackState == Player.STATE_IDLE) session.prepare()
            session.play()
            return
        }
        // Never replace something that is already playing.
        if (session.isPlaying && session.currentMediaItem != null) return
        // Clear the previous channel's error and guide link so they do not show against the
        // preview.
        setPlaybackError(null); setExternalGuideId(null)
        setSelected(Channel(RADIO_PREVIEW_ID, "FOX Weather", RADIO_PREVIEW_URL))
        session.setMediaItem(MediaItem.Builder().setMediaId(RADIO_PREVIEW_ID).setUri(RADIO_PREVIEW_URL)
            .setMediaMetadata(MediaMetadata.Builder().setTitle("FOX Weather").setArtist("Family TV").build()).build())
        session.prepare(); session.play(); Log.i("FamilyHomePreview", "FOX Weather personal preview started")
    }

    companion object {
        private fun counterValue(counter: MutableIntState): Int = counter.intValue

        private fun labelValue(label: MutableState<String>): String = label.value

        private fun openTuner(activity: MainActivity, label: MutableState<String>, counter: MutableIntState, selection: String) {
            if (selection == "RADIO DIAL") NavigationTrace.start("dial")
            setLabel(label, selection)
            // The counter rises on every open, even for the same selection, so each repeat
            // registers as a change.
            setCounter(counter, counterValue(counter) + 1)
            activity.page = "radio"
        }

        fun textStateValue(state: MutableState<String>): String = state.value

        fun otherTextStateValue(state: MutableState<String>): String = state.value
    }
}
