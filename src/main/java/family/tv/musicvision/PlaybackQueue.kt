/*
 * Groups playable tracks into songs and steps through them, in either radio mode (other versions
 * of the current song) or library mode (song by song). Each call to next, previous, choose,
 * onRadioSong or onClipEnded updates the shared current song key, current video id, cursor and
 * history, then returns a QueueStep. The caller plays the step's video, or shows photos when
 * showPhotos is set.
 */
package family.tv.musicvision

import kotlin.collections.ArrayDeque

class PlaybackQueue(
    tracks: List<QueueTrack>,
    var autoDurationLimitMs: Long? = null,
    private val pick: (List<QueueTrack>) -> QueueTrack = { it.first() }
) {
    // Stack of earlier song keys, which previous pops from.
    private val history = ArrayDeque<String>()
    // Tracks with a blank id, artist or title are dropped. Keys keep the order in which each song
    // first appears, since groupBy preserves encounter order.
    private val songs = tracks
        .filter { it.videoId.isNotBlank() && it.artist.isNotBlank() && it.title.isNotBlank() }
        .groupBy { PlaybackIdentity.songKey(it.artist, it.title) }
        .mapValues { it.value.toList() }
    private val order = songs.keys.toList()
    // A value of -1 means the current song has no place in order, for example an unknown radio
    // song, so library mode starts again at index 0.
    private var cursor = -1
    private var currentKey = ""
    private var currentVideoId = ""

    fun songCount(): Int = order.size

    fun versions(songKey: String): List<QueueTrack> = songs[songKey] ?: emptyList()

    fun next(mode: QueueMode, manual: Boolean = false): QueueStep =
        when (mode) {
            QueueMode.RADIO -> anotherVersion()
            QueueMode.LIBRARY -> moveSong(1, manual)
        }

    fun previous(): QueueStep {
        // With empty history the current state is returned unchanged.
        val last = if (history.isEmpty()) return current(false)
        else history.removeLast()
        // Passing remember = false keeps stepping back from pushing the song it leaves.
        return show(last, manual = false, changed = last != currentKey, remember = false)
    }

    // The duration limit is not checked here. An unreachable track is still selected, but the step
    // asks for photos.
    fun choose(videoId: String): QueueStep {
        val hit = songs.entries.firstNotNullOfOrNull { entry ->
            entry.value.firstOrNull { it.videoId == videoId }?.let { entry.key to it }
        } ?: return current(false)
        remember()
        currentKey = hit.first
        cursor = order.indexOf(hit.first)
        currentVideoId = hit.second.videoId
        return QueueStep(hit.first, hit.second, !hit.second.reachable, true)
    }

    fun onRadioSong(artist: String, title: String): QueueStep {
        val key = PlaybackIdentity.songKey(artist, title)
        if (key == currentKey) return current(false)
        // An unknown song still becomes current, with no video, so photos are shown.
        if (key !in songs) {
            remember()
            currentKey = key
            currentVideoId = ""
            cursor = -1
            return QueueStep(key, null, true, true)
        }
        return show(key, manual = false, changed = true, remember = true)
    }

    fun onClipEnded(mode: QueueMode): QueueStep = when (mode) {
        // Radio playback does not move on by itself; photos are shown until new metadata arrives.
        QueueMode.RADIO -> QueueStep(currentKey, null, true, false)
        QueueMode.LIBRARY -> moveSong(1, false)
    }

    private fun anotherVersion(): QueueStep {
        val alternative = versions(currentKey)
            .filter { it.reachable && it.videoId != currentVideoId && fits(it, false) }
        if (alternative.isEmpty()) return QueueStep(currentKey, null, true, false)
        val track = pick(alternative)
        currentVideoId = track.videoId
        return QueueStep(currentKey, track, false, false)
    }

    private fun moveSong(delta: Int, manual: Boolean): QueueStep {
        if (order.isEmpty()) return QueueStep()
        // Stops at the end of order without wrapping. For example, with cursor 4 in five songs,
        // index 5 is out of range. The current song key is skipped.
        var index = if (cursor < 0) 0 else cursor + delta
        repeat(order.size) {
            if (index !in order.indices) return QueueStep(currentKey, null, true, false)
            val key = order[index]
            if (key != currentKey) {
                val step = show(key, manual, changed = true, remember = true)
                if (step.video != null || step.showPhotos) return step
            }
            index += delta
        }
        return QueueStep(currentKey, null, true, false)
    }

    private fun show(key: String, manual: Boolean, changed: Boolean, remember: Boolean): QueueStep {
        if (remember) remember()
        // Prefers a version other than the current video and falls back to any fitting one.
        val fresh = versions(key).filter { it.reachable && fits(it, manual) && it.videoId != currentVideoId }
        val any = versions(key).filter { it.reachable && fits(it, manual) }
        val track = when {
            fresh.isNotEmpty() -> pick(fresh)
            any.isNotEmpty() -> pick(any)
            else -> null
        }
        currentKey = key
        cursor = order.indexOf(key)
        currentVideoId = track?.videoId ?: ""
        return QueueStep(key, track, track == null, changed)
    }

    private fun current(changed: Boolean): QueueStep {
        val track = versions(currentKey).firstOrNull { it.videoId == currentVideoId }
        return QueueStep(
            currentKey,
            track,
            track == null && currentKey.isNotBlank(),
            changed
        )
    }

    private fun remember() {
        // Skips pushing the same key twice in a row.
        if (currentKey.isNotBlank() && history.lastOrNull() != currentKey) history.addLast(currentKey)
    }

    // Manual picks ignore the limit, and an unknown duration always fits. With a limit of 300000,
    // a track of 360000 is rejected.
    private fun fits(track: QueueTrack, manual: Boolean): Boolean {
        if (manual) return true
        val limit = autoDurationLimitMs ?: return true
        return (track.durationMs ?: return true) <= limit
    }
}

/**
 * Live streams and clips shorter than one second, such as 999 ms, cannot be seeked.
 */
fun canSeek(durationMs: Long, live: Boolean): Boolean = !live && durationMs >= 1_000L
