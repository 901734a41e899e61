package family.tv.musicvision

/**
 * Point-in-time view of the metadata collector's state.
 *
 * [lastArtist]/[lastTitle] are the most recently collected metadata, with
 * [lastAtEpochMs] as their timestamp. [currentStationId] is the station tuned
 * now; [lastStationId] is the station that last delivered a value.
 */
data class CollectorSnapshot(
    val serviceAttached: Boolean,
    val radioTuned: Boolean,
    val collecting: Boolean,
    val stationName: String,
    val lastArtist: String,
    val lastTitle: String,
    val lastAtEpochMs: Long,
    val microphoneUsed: Boolean,
    val currentStationId: String = "",
    val lastStationId: String = "",
    val registered: Boolean = false,
    val paused: Boolean = false,
    val metadataHeldAtMs: Long = 0,
    /** When this snapshot was observed. */
    val observedAtMs: Long = 0,
)
