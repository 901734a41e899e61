package family.tv.brave

/** One media session as seen: its package and playback state, if any. */
data class ExternalSight(val packageName: String, val state: Int?)
