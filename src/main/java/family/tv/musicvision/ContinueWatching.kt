package family.tv.musicvision

import android.content.SharedPreferences

/**
 * The continue-watching row's rule and its storage in [SharedPreferences].
 *
 * [pending] decides whether an item belongs on the row at all: never started,
 * finished, or with no known length is not "continue".
 */
object ContinueWatching {

    /**
     * Strictly inside the item: nothing to resume before three seconds in, and
     * nothing left to resume within five seconds of the end or past 95%.
     */
    fun pending(item: ContinueItem): Boolean =
        item.id.isNotBlank() && item.durationMs > 0 &&
            item.positionMs in 1 until item.durationMs &&
            item.positionMs >= 3_000 &&
            item.durationMs - item.positionMs >= 5_000 &&
            item.positionMs.toFloat() / item.durationMs < 0.95f

    /**
     * Pending items only, first occurrence per id, in input order.
     */
    fun row(items: List<ContinueItem>): List<ContinueItem> =
        items.filter { pending(it) }.distinctBy { it.id }

    /**
     * Saves the position of an item while it is pending. A position that is no
     * longer pending removes the item from the stored row instead.
     */
    fun rememberProgress(
        prefs: SharedPreferences,
        id: String,
        title: String,
        positionMs: Long,
        durationMs: Long,
    ) {
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        val ids = (prefs.getStringSet("continue.ids", emptySet()) ?: emptySet()).toMutableSet()
        val edit = prefs.edit()
        // A finished or too-early position drops the item; for example, 95_000 of 100_000 is 95%
        // and is removed, while 94_000 of 100_000 is kept.
        if (!pending(ContinueItem(id, title, durationMs, positionMs))) {
            ids.remove(id)
            // Clears the item's keys so none are left behind once its id leaves the set.
            edit.remove("continue.$id.title").remove("continue.$id.pos").remove("continue.$id.dur")
        } else {
            ids.add(id)
            edit.putString("continue.$id.title", title)
                .putLong("continue.$id.pos", positionMs)
                .putLong("continue.$id.dur", durationMs)
        }
        // The id set and the item's keys go in one edit, so a single apply commits them together.
        edit.putStringSet("continue.ids", ids).apply()
    }

    /**
     * The stored position of every item still pending.
     */
    fun load(prefs: SharedPreferences): List<ContinueItem> =
        row(
            (prefs.getStringSet("continue.ids", emptySet()) ?: emptySet()).map { id ->
                ContinueItem(
                    id,
                    prefs.getString("continue.$id.title", "") ?: "",
                    prefs.getLong("continue.$id.dur", 0),
                    prefs.getLong("continue.$id.pos", 0),
                )
            },
        )
}
