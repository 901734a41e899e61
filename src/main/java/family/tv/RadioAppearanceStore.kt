/*
 * Loads and saves six radio appearance settings in shared preferences, using the same keys in both
 * directions. Load checks the mode, season, custom and font values against the RadioThemes lists
 * and falls back to a fixed default for any value not listed.
 */
package family.tv

import android.content.SharedPreferences

/** Persists the radio appearance in shared preferences, falling back to defaults for unknown values. */
class RadioAppearanceStore(private val prefs: SharedPreferences) {
    fun load(): RadioAppearance {
        // getString is declared nullable, so the elvis keeps the value non-null before it is
        // checked against the list.
        val storedMode = prefs.getString("radio.appearance.mode", "CLASSIC")
            ?: "CLASSIC"
        // For example, a stored "NEON" that is not in RadioThemes.modes loads as "CLASSIC".
        val mode = if (RadioThemes.modes.any { it.first == storedMode }) storedMode else "CLASSIC"
        val storedSeason = prefs.getString("radio.appearance.season", "AUTUMN")
            ?: "AUTUMN"
        val season = if (RadioThemes.seasons.any { it.first == storedSeason }) storedSeason
        else "AUTUMN"
        val storedCustom = prefs.getString("radio.appearance.custom", "LAGO")
            ?: "LAGO"
        val custom = if (RadioThemes.customs.any { it.first == storedCustom }) storedCustom
        else "LAGO"
        val layout = RadioThemes.layoutOrClassic(
            prefs.getString("radio.tuner.layout", "CLASSIC"),
        )
        // A null from getString fails the takeIf check, because no list entry equals null, so it
        // also ends up as "STANDARD".
        val font = prefs.getString("radio.appearance.font", "STANDARD").takeIf { stored -> RadioThemes.fonts.any { it.first == stored } } ?: "STANDARD"
        return RadioAppearance(mode, season, custom, layout, font, prefs.getString("radio.appearance.photo", "").orEmpty())
    }

    /**
     * Only the layout is normalised on save; other bad values are corrected on the next load.
     * apply returns before the disk write finishes.
     */
    fun save(value: RadioAppearance) {
        prefs.edit()
            .putString("radio.appearance.mode", value.mode)
            .putString("radio.appearance.season", value.season)
            .putString("radio.appearance.custom", value.custom)
            .putString("radio.tuner.layout", RadioThemes.layoutOrClassic(value.layout))
            .putString("radio.appearance.font", value.font)
            .putString("radio.appearance.photo", value.photo)
            .apply()
    }
}
