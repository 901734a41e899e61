// Stand-in for Media3's PlayerView, AspectRatioFrameLayout's resize mode and TrackSelectionDialogBuilder: the view holds
// its player and draws no video; the dialog lists the player's tracks of one type.
package androidx.media3.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import java.util.Locale

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
}

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var player: Player? = null
    var useController: Boolean = true
    var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT

    /** The shutter covers the video area until a first frame; with no video drawn it is the background. */
    fun setShutterBackgroundColor(color: Int) {
        setBackgroundColor(color)
    }
}

class TrackSelectionDialogBuilder(
    private val context: Context,
    private val title: CharSequence,
    private val player: Player,
    private val trackType: Int,
) {
    /** Choosing a track sets it as the override for this type. */
    fun build(): Dialog {
        val tracks = player.currentTracks.groups.filter { it.type == trackType }
            .flatMap { group -> (0 until group.length).map { group to it } }
        val names = tracks.mapIndexed { index, (group, track) ->
            val format = group.getTrackFormat(track)
            format.label ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage.ifBlank { it } } ?: "Track ${index + 1}"
        }
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(names.toTypedArray(), tracks.indexOfFirst { (group, track) -> group.isTrackSelected(track) }) { dialog, which ->
                val (group, track) = tracks[which]
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track)).build()
                dialog.dismiss()
            }
            .create()
    }
}
