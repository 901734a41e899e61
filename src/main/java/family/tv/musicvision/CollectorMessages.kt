/*
 * Turns a CollectorSnapshot into one status sentence. `line` checks conditions in a fixed order:
 * missing or detached, microphone use, not tuned, then collecting versus paused. Later messages
 * append the last track when there is one.
 */
package family.tv.musicvision

/** User-facing Collector wording. */
object CollectorMessages {
    const val IDLE =
        "Collector is attached to the player. Waiting for a Family Radio station. Station metadata only."
    const val WAITING =
        "Collector is waiting. It starts when Family Radio plays. Station metadata only."

    fun line(snapshot: CollectorSnapshot?): String {
        if (snapshot == null || !snapshot.serviceAttached) return WAITING
        // This check comes before the tuning check. An attached snapshot with microphoneUsed set
        // gets this message whether or not a station is tuned.
        if (snapshot.microphoneUsed) {
            return "The collector is misconfigured: it must stay limited to Family Radio metadata."
        }
        if (!snapshot.radioTuned) {
            // Same text as IDLE.
            return "Collector is attached to the player. Waiting for a Family Radio station. Station metadata only."
        }
        // Only the title decides whether the suffix appears. A blank artist with title "Song"
        // still yields " Last:  — Song."
        val last = if (snapshot.lastTitle.isBlank()) {
            ""
        } else {
            " Last: ${snapshot.lastArtist} — ${snapshot.lastTitle}."
        }
        // A blank station name shows as "Family Radio".
        val station = snapshot.stationName.ifBlank { "Family Radio" }
        return if (snapshot.collecting) {
            "Recording from $station. The radio service can continue with the screen off if Android keeps it. Station metadata only.$last"
        } else {
            "Family Radio is paused. The collector stays attached and records when playback resumes. Station metadata only.$last"
        }
    }
}
