/*
 * Deduplicates song-play records by a stable key and selects plays past a numeric cursor, while
 * always reporting sync as off. keyOf uses a play's stored playKey and builds one only when that
 * is blank. merge seeds a set with the local keys, so incoming plays already held, or repeated
 * within the same batch, are counted instead of added.
 */
package family.tv.musicvision

import java.time.Instant

object FamilySync {
    const val transportEnabled = false
    const val PREF_CURSOR = "musicvision.syncCursor"
    const val PENDING_MESSAGE =
        "Sync is off. Records stay on this device until a proven encrypted family channel exists."

    /**
     * Example: device "", 1000 ms and fingerprint "ab" give "local|1000|ab".
     */
    fun playKey(deviceId: String, playedAt: Instant, fingerprint: String): String =
        listOf(deviceId.ifBlank { "local" }, playedAt.toEpochMilli().toString(), fingerprint).joinToString("|")

    fun keyOf(play: SongPlay): String =
        play.playKey.ifBlank { playKey(play.deviceId, play.playedAt, play.fingerprint) }

    data class MergeResult(val added: List<SongPlay>, val skippedDuplicates: Int, val keptLocal: Int)

    fun merge(local: List<SongPlay>, incoming: List<SongPlay>): MergeResult {
        val seen = local.map(::keyOf).toMutableSet()
        val added = ArrayList<SongPlay>()
        var dupes = 0
        for (p in incoming) {
            val k = keyOf(p)
            if (k in seen) {
                dupes++
                continue
            }
            seen.add(k)
            // Added plays carry their resolved key, so later merges match them without rebuilding
            // it.
            added.add(if (p.playKey == k) p else p.copy(playKey = k))
        }
        return MergeResult(added, dupes, local.size)
    }

    /**
     * The cursor is exclusive: with cursor 5, ids 6 and above come back in ascending id order.
     */
    fun incremental(plays: List<SongPlay>, cursorExclusive: Long): List<SongPlay> =
        plays.filter { it.id > cursorExclusive }.sortedBy { it.id }

    data class SyncStatus(val enabled: Boolean, val message: String, val localPlays: Int, val cursor: Long)

    fun status(localPlays: Int, cursor: Long) = SyncStatus(
        enabled = false,
        message = PENDING_MESSAGE,
        localPlays = localPlays,
        cursor = cursor
    )
}
