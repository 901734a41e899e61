/*
 * Turns a collector snapshot into the NowPlaying display. A song is shown only when playback is
 * collecting or paused, the current station matches the station of the last metadata, artist and
 * title are present and not blocked, and the hold phase is not neutral. In every other case a
 * waiting placeholder is returned.
 */
package family.tv.musicvision

object NowPlayingPolicy {
    const val WAITING = "Waiting for song identification"
    const val NOT_CURRENT = "Metadata not current"
    const val LISTENING = "Playing"
    fun present(snapshot: CollectorSnapshot?, cachedArt: Boolean): NowPlaying {
        // A null snapshot or an active microphone gives the placeholder with no station and the
        // status "Waiting".
        if (snapshot == null || snapshot.microphoneUsed) return waiting(false, "")
        val listening = snapshot.collecting || snapshot.paused
        // Metadata counts only when the current station is non-blank and equals the station the
        // last song was seen on.
        val radio = snapshot.currentStationId.isNotBlank() && snapshot.currentStationId == snapshot.lastStationId
        val artist = snapshot.lastArtist; val title = snapshot.lastTitle
        val phase = MetadataHold.phase(snapshot.lastAtEpochMs, snapshot.metadataHeldAtMs, snapshot.observedAtMs)
        // In the neutral phase the station name appears only while the radio is tuned.
        if (phase == MetadataHold.Phase.NEUTRAL) return NowPlaying(WAITING, "", if (snapshot.radioTuned) snapshot.stationName else "", if (snapshot.collecting) LISTENING else if (snapshot.paused) "Paused" else "Waiting", false, false)
        if (!listening || !radio || artist.isBlank() || title.isBlank() || SongNormalizer.blocked(artist, title, snapshot.stationName)) return NowPlaying(WAITING, "", if (snapshot.radioTuned) snapshot.stationName else "", if (snapshot.collecting) LISTENING else if (snapshot.paused) "Paused" else "Waiting", false, false)
        val status = if (snapshot.collecting) "Playing" else "Paused"
        // The HELD phase marks the metadata as not current. Otherwise a registered song reads
        // "Saved".
        val detail = if (phase == MetadataHold.Phase.HELD) NOT_CURRENT else if (snapshot.registered) "Saved" else "Identified"
        // For example, collecting, registered and not held gives "Playing · Saved". Art is shown
        // only when cachedArt is true.
        return NowPlaying(title, artist, snapshot.stationName, "$status · $detail", true, cachedArt)
    }
    private fun waiting(listening: Boolean, station: String): NowPlaying = NowPlaying(WAITING, "", station, if (listening) LISTENING else "Waiting", false, false)
}
