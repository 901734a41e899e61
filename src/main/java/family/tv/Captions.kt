/*
 * Keeps the viewer's caption choice in SharedPreferences and turns it into Media3 track selection
 * on a player. read and save map the choice to two keys. options flattens the player's tracks into
 * the supported text tracks, each with a readable label. apply rebuilds the player's selection
 * parameters from a preference, and it pins an override when ViewingRules.caption picks one of
 * those options.
 */
package family.tv

import android.content.SharedPreferences
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale

object Captions {
    /**
     * Without stored values, captions start switched off with English preferred; the elvis also
     * covers a stored null string.
     */
    fun read(prefs: SharedPreferences) = CaptionPreference(
        prefs.getBoolean("ccEnabled", false),
        prefs.getString("ccLanguage", "en") ?: "en"
    )

    fun save(prefs: SharedPreferences, value: CaptionPreference) =
        prefs.edit().putBoolean("ccEnabled", value.enabled)
            .putString("ccLanguage", value.language).apply()

    /**
     * group is the index within tracks.groups, counting non-text groups too, so apply can index
     * currentTracks.groups with it directly.
     */
    fun options(tracks: Tracks): List<CaptionOption> =
        tracks.groups.flatMapIndexed { group, item ->
            if (item.type != C.TRACK_TYPE_TEXT) return@flatMapIndexed emptyList()
            (0 until item.length).filter(item::isTrackSupported).map { track ->
                val format = item.getTrackFormat(track)
                // Missing or blank language tags become und, so labelling and matching see a
                // single code for them.
                val language = format.language?.takeIf(String::isNotBlank) ?: "und"
                // A format label wins; otherwise the tag's display name in the device locale is
                // used, such as fr shown as French on an English device, with the raw tag as
                // fallback when no name is known.
                val label = format.label ?: when (language) {
                    "und" -> "Undetermined language"
                    else -> Locale.forLanguageTag(language).getDisplayLanguage(Locale.getDefault())
                        .ifBlank { language }
                }
                CaptionOption(language, label, group, track, item.isTrackSelected(track))
            }
        }

    fun apply(player: Player, preference: CaptionPreference) {
        // Text overrides are cleared first so a previously pinned track cannot outlive a change of
        // preference; when captions are off the type is disabled and undetermined-language tracks
        // are not chosen.
        val parameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !preference.enabled)
            .setPreferredTextLanguage(preference.language)
            .setSelectUndeterminedTextLanguage(preference.enabled)
            .apply {
                ViewingRules.caption(options(player.currentTracks), preference)?.let { option ->
                    setOverrideForType(
                        TrackSelectionOverride(
                            player.currentTracks.groups[option.group].mediaTrackGroup,
                            option.track
                        )
                    )
                }
            }.build()
        // The player is given new parameters only when they differ from the current ones.
        if (parameters != player.trackSelectionParameters) player.trackSelectionParameters = parameters
    }
}
