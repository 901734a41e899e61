package family.tv.musicvision

/**
 * Debounces repeated queries for the same key within a time window.
 */
class AcousticQueryGuard {
    private var lastKey = ""
    private var lastAtMs = 0L

    fun allow(key: String, nowMs: Long, windowMs: Long = 120_000L): Boolean {
        // Blank keys are never allowed and never become the remembered key.
        if (key.isBlank()) return false
        // Only the last key is remembered, so alternating keys always pass.
        if (key == lastKey && (nowMs - lastAtMs) < windowMs) return false
        lastKey = key
        lastAtMs = nowMs
        return true
    }
}
