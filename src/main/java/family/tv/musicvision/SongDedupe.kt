package family.tv.musicvision

/** Drops repeats of the same fingerprint inside the dedupe window. */
object SongDedupe {
    fun accept(
        previousFingerprint: String,
        previousAtMs: Long,
        fingerprint: String,
        nowMs: Long,
        windowMs: Long,
    ): Boolean {
        // Different fingerprints always pass. The same one passes only once windowMs has elapsed
        // since the last one.
        if (previousFingerprint != fingerprint) return true
        return nowMs - previousAtMs >= windowMs
    }
}
