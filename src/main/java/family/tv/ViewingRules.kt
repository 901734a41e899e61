/*
 * Stateless helpers that turn swipes and remote keys into channel steps of 1 or -1, pick the next
 * eligible channel with wraparound, space out switches, choose a caption track, save and load
 * caption settings as string maps, and decide whether a channel may be restored.
 */
package family.tv

import kotlin.math.abs

object ViewingRules {
    // Vertical swipe beyond the threshold and clearly steeper than horizontal: up gives 1, down gives -1.
    fun swipe(dx: Float, dy: Float, threshold: Float): Int =
        if (abs(dy) >= threshold && abs(dy) > abs(dx) * 1.3f) if (dy < 0f) 1 else -1 else 0
    /**
     * Only a fresh key press in plain fullscreen moves the channel; overlay, guide, repeats or
     * other keys yield 0.
     */
    fun zapKey(key: String, fullscreen: Boolean, overlay: Boolean, guide: Boolean, repeated: Boolean): Int =
        if (!fullscreen || overlay || guide || repeated) 0 else if (key == "UP") 1 else if (key == "DOWN") -1 else 0
    // Walks the list in the direction of delta, wrapping around, until an eligible id is found.
    fun next(ids: List<String>, current: String?, delta: Int, eligible: Set<String> = ids.toSet()): String? {
        if (ids.isEmpty()) return null
        // An unknown current id starts at -1 going forward, so the first step lands on index 0, or
        // at 0 going backward, so floorMod(0 - 1, 3) lands on index 2.
        val start = ids.indexOf(current).let { if (it < 0) if (delta > 0) -1 else 0 else it }
        // The current id is checked last, after a full lap, and null means nothing in the list is
        // eligible.
        for (i in 1..ids.size) { val id = ids[Math.floorMod(start + delta * i, ids.size)]; if (id in eligible) return id }
        return null
    }
    /**
     * The first switch is always allowed; later ones need a gap of at least 500 units of now.
     */
    fun maySwitch(last: Long?, now: Long): Boolean = last == null || now - last >= 500
    fun caption(options: List<CaptionOption>, preference: CaptionPreference): CaptionOption? {
        if (!preference.enabled) return null; val wanted = preference.language
        // Falls back from exact language to base language ("en-US" matches "en"), then the
        // selected track, then the first; null only when disabled or empty.
        return options.firstOrNull { it.language.equals(wanted, true) }
            ?: options.firstOrNull { it.language.substringBefore('-').equals(wanted.substringBefore('-'), true) }
            ?: options.firstOrNull { it.selected }
            ?: options.firstOrNull()
    }
    fun captionMap(preference: CaptionPreference): Map<String, String> =
        mapOf("ccEnabled" to preference.enabled.toString(), "ccLanguage" to preference.language)
    fun captionFrom(values: Map<String, String>): CaptionPreference =
        CaptionPreference(values["ccEnabled"] == "true", values["ccLanguage"]?.takeIf { it.isNotBlank() } ?: "en")
    fun mayRestore(exists: Boolean, disabled: Boolean, unavailable: Boolean, validUri: Boolean): Boolean =
        exists && !disabled && !unavailable && validUri
}
