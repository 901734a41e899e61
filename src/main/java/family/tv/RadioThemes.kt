/*
 * Maps a saved radio appearance setting to a palette; the key-to-label lists supply the choices
 * that setting can hold. resolve branches on the mode, then on the custom key, the country and
 * state, or the clock, and builds each palette through palette. Automatic mode derives a season
 * from the month, reuses season, and swaps the id and bottom value at night. Any unrecognised mode
 * falls back to classic.
 */
package family.tv

import java.time.LocalDateTime

object RadioThemes {
    /**
     * Mode keys match the branches of resolve; CLASSIC has no branch of its own and reaches the
     * fallback.
     */
    val modes = listOf(
        "CLASSIC" to "Classic", "AUTO" to "Automatic", "SEASON" to "Season",
        "REGION" to "Radio region", "TIME" to "Time of day", "CUSTOM" to "Custom",
    )
    val seasons = listOf(
        "SPRING" to "Spring", "SUMMER" to "Summer", "AUTUMN" to "Autumn",
        "WINTER" to "Winter", "CHRISTMAS" to "Christmas",
    )
    /**
     * LAGO has no explicit branch in resolve; it, like any unknown custom key, yields the LAKE
     * palette.
     */
    val customs = listOf(
        "LAGO" to "Lake", "COBRE" to "Copper", "CIRUELA" to "Plum",
        "BOSQUE" to "Forest", "AZUL" to "Electric blue", "CARMESI" to "Crimson",
    )

    val fonts = listOf("STANDARD" to "Standard text", "LARGE" to "Large text")

    /** Text scale of the radio screens for a saved font key. */
    fun fontScale(font: String): Float = if (font == "LARGE") 1.25f else 1f

    /**
     * Both tone arguments are equal and accent takes palette's default; this single instance
     * serves CLASSIC and any unknown mode.
     */
    val classic = palette("CLASSIC", 0xFF164653, 0xFF164653)

    private fun palette(id: String, a: Long, b: Long, accent: Long = 0xFF70E0C4) = RadioPalette(id, a, b, accent)

    /**
     * country and state matter only in REGION mode, and now only in AUTO and TIME.
     */
    fun resolve(setting: RadioAppearance, country: String, state: String, now: LocalDateTime): RadioPalette = when (setting.mode) {
        "CUSTOM" -> when (setting.custom) {
            "AZUL" -> palette("ELECTRIC", 0xFF0A2F6E, 0xFF071833, 0xFF4DEBFF)
            "COBRE" -> palette("COPPER", 0xFF513A32, 0xFF323D45, 0xFFE4B489)
            "CARMESI" -> palette("CRIMSON", 0xFF6A1224, 0xFF2C0A12, 0xFFFF6B7A)
            "CIRUELA" -> palette("PLUM", 0xFF4A1458, 0xFF2A0C38, 0xFFFF7AD9)
            "BOSQUE" -> palette("FOREST", 0xFF0E4A30, 0xFF08281C, 0xFF7DFFB2)
            else -> palette("LAKE", 0xFF1E4E62, 0xFF283C55)
        }
        "REGION" -> when {
            // PR is tested first, and the US rules need an exact, case-sensitive state name such
            // as Texas.
            country == "PR" -> palette("CARIBBEAN", 0xFF125667, 0xFF154950, 0xFF8AE4D7)
            country == "US" && state == "Tennessee" -> palette("TENNESSEE", 0xFF233E59, 0xFF253441, 0xFFDEAC86)
            country == "US" && state == "Texas" -> palette("TEXAS", 0xFF243B58, 0xFF50333C, 0xFFDEA6A6)
            country == "US" && state == "Florida" -> palette("FLORIDA", 0xFF195469, 0xFF374350, 0xFFF2B6A5)
            // These six country codes share the WARM palette; any other code, including US with an
            // unlisted state, gets OCEAN.
            country in setOf("ES", "MX", "AR", "CO", "CL", "PE") -> palette("WARM", 0xFF4D3B36, 0xFF273D4C, 0xFFE4BF91)
            else -> palette("OCEAN", 0xFF20475C, 0xFF233A49)
        }
        "SEASON" -> season(setting.season)
        "AUTO" -> {
            // March to May is spring, June to August summer, September to November autumn,
            // December Christmas, and January and February winter.
            val s = when (now.monthValue) {
                12 -> "CHRISTMAS"
                in 3..5 -> "SPRING"
                in 6..8 -> "SUMMER"
                in 9..11 -> "AUTUMN"
                else -> "WINTER"
            }
            // Example: 22:00 in January gives WINTER, timeKey returns NIGHT, so the id becomes
            // AUTO_WINTER_NIGHT with the bottom replaced.
            val base = season(s)
            // En Automático, de noche la estación usa un fondo azul medianoche.
            if (timeKey(now.hour) == "NIGHT") base.copy(id = "AUTO_${s}_NIGHT", bottom = 0xFF192B3C)
            else base.copy(id = "AUTO_$s")
        }
        "TIME" -> when (timeKey(now.hour)) {
            "MORNING" -> palette("MORNING", 0xFF3D4B51, 0xFF214653, 0xFFF1D9A2)
            "DAY" -> palette("DAY", 0xFF1B5064, 0xFF204657)
            "SUNSET" -> palette("SUNSET", 0xFF583A43, 0xFF303B55, 0xFFF0BB9E)
            else -> palette("NIGHT", 0xFF1B2943, 0xFF20323F, 0xFFBDCFEB)
        }
        else -> classic
    }

    /**
     * Any key other than the four named, including AUTUMN itself, falls to the AUTUMN palette.
     */
    private fun season(key: String) = when (key) {
        "SPRING" -> palette("SPRING", 0xFF164D46, 0xFF203D43)
        "SUMMER" -> palette("SUMMER", 0xFF125467, 0xFF16434F, 0xFFFFCF8D)
        "WINTER" -> palette("WINTER", 0xFF233F5C, 0xFF172D46, 0xFFC6E5FA)
        "CHRISTMAS" -> palette("CHRISTMAS", 0xFF164B40, 0xFF422B39, 0xFFE6C38A)
        else -> palette("AUTUMN", 0xFF4E3830, 0xFF253C48, 0xFFE4B489)
    }

    /**
     * Hours 20 to 23 and 0 to 4 are NIGHT, as is any value outside 0 to 23.
     */
    fun timeKey(hour: Int) = when (hour) {
        in 5..10 -> "MORNING"
        in 11..16 -> "DAY"
        in 17..19 -> "SUNSET"
        else -> "NIGHT"
    }

    /** The saved UI mode survives only while it remains a known value. */
    fun layoutOrClassic(raw: String?): String = if (raw == "MODERN") "MODERN" else "CLASSIC"

    /**
     * Returns the panel opacity for a radio layout: the modern layout over a
     * photo is fully transparent, other layouts over a photo are translucent.
     */
    fun panelOverlayAlpha(layout: String, hasPhoto: Boolean): Float =
        if (layout == "MODERN" && hasPhoto) 0f else if (hasPhoto) .88f else 1f

    /**
     * Caption for the currently playing track. Blank titles stay empty so the
     * UI does not guess what is currently playing.
     */
    fun musicCaption(radioTuned: Boolean, artist: String, title: String): String =
        if (radioTuned && title.isNotBlank()) "${artist.ifBlank { "Unknown" }} — $title" else ""
}
