/*
 * Tracks one handoff session between the radio player and Room's external audio, kept as a single
 * AudioRoom that each event replaces with a modified copy. open starts a session, and focusLost,
 * userStopped and stationChanged mark it. finish decides whether radio resumes, keeps playing or
 * waits for the user, and manualRecover completes that wait. Callers carry out the returned
 * RoomAction flags.
 */
package family.tv.brave

object RadioOwnership {
    /**
     * Only the latest session is held, and open replaces it without checking an earlier one.
     */
    private var room: AudioRoom? = null
    /**
     * Session ids count up from 1 with each open, and resetForTest restarts them.
     */
    private var nextId = 1L
    val active: Boolean
        get() {
            val room = room
            return room != null && !room.closed
        }
    val phase: HandoffPhase
        get() = room?.phase ?: HandoffPhase.RADIO_PLAYING
    val needsManualRecovery: Boolean
        get() {
            val room = room ?: return false
            // This is true only while finish left the session waiting for the user and nothing
            // since has stopped or closed it.
            return room.phase == HandoffPhase.MANUAL_RECOVERY_REQUIRED && room.wasPlaying && !room.userStopped && !room.closed
        }

    fun resetForTest() {
        room = null
        nextId = 1L
    }

    fun open(stationId: String, wasPlaying: Boolean, mode: RoomMode): RoomAction {
        val id = nextId++
        // Visual mode starts muted.
        val initialPhase = if (mode == RoomMode.VISUAL) HandoffPhase.VIDEO_MUTED else HandoffPhase.VIDEO_AUDIO
        room = AudioRoom(id, stationId, wasPlaying, mode, phase = initialPhase)
        return RoomAction(
            // Radio is paused only when Room takes over the audio.
            pauseRadio = mode == RoomMode.VIDEO_AUDIO && wasPlaying,
            unmuteExternal = mode == RoomMode.VIDEO_AUDIO,
            phase = initialPhase,
            reason = "opened",
        )
    }

    /**
     * Once a session is closed, later events are ignored, and finish and manualRecover answer
     * duplicate.
     */
    fun focusLost(): Unit = room?.let { if (!it.closed) room = it.copy(closed = true) } ?: Unit
    fun userStopped(): Unit =
        room?.let { if (!it.closed) room = it.copy(userStopped = true, phase = HandoffPhase.RADIO_PLAYING) } ?: Unit
    fun stationChanged(stationId: String): Unit = room?.let {
        if (!it.closed && stationId != it.stationId) {
            room = it.copy(userStopped = true, phase = HandoffPhase.RADIO_PLAYING)
        }
    } ?: Unit

    /**
     * For example, a VIDEO_AUDIO session opened with wasPlaying true and finished with SILENT
     * gives RADIO_RESUMED. With PLAYING it gives MANUAL_RECOVERY_REQUIRED and pauseExternal.
     */
    fun finish(kind: String, external: ExternalAudio = ExternalAudio.UNVERIFIED): RoomAction {
        val room = room ?: return RoomAction(reason = "no-session")
        if (room.closed || room.phase == HandoffPhase.MANUAL_RECOVERY_REQUIRED ||
            room.phase == HandoffPhase.RADIO_RESUMED || kind == "replaced" ||
            kind == "audio-visible" || kind == "test"
        ) {
            // Kinds replaced, audio-visible and test change nothing and echo their kind. A closed
            // or already finished session reports duplicate instead.
            val safeKind = if (
                room.closed || room.phase == HandoffPhase.RADIO_RESUMED ||
                room.phase == HandoffPhase.MANUAL_RECOVERY_REQUIRED
            ) "duplicate" else kind
            return RoomAction(
                phase = room.phase,
                reason = safeKind,
            )
        }
        // The first finish of a muted visual session only marks external audio audible. A second
        // finish reaches the resume decision below.
        if (room.mode == RoomMode.VISUAL && !room.externalAudible) {
            this.room = room.copy(externalAudible = true, phase = HandoffPhase.RADIO_PLAYING)
            return RoomAction(phase = HandoffPhase.RADIO_PLAYING, reason = kind)
        }
        val resumable = room.wasPlaying && !room.userStopped
        val resume = resumable && external == ExternalAudio.SILENT
        val manual = resumable && !resume
        val phase = when {
            resume -> HandoffPhase.RADIO_RESUMED
            manual -> HandoffPhase.MANUAL_RECOVERY_REQUIRED
            else -> HandoffPhase.RADIO_PLAYING
        }
        // externalAudible stays false while recovery is pending, and manualRecover then sets it
        // true.
        this.room = room.copy(
            externalAudible = phase != HandoffPhase.MANUAL_RECOVERY_REQUIRED,
            phase = phase,
        )
        return RoomAction(
            resumeRadio = resume, pauseExternal = external == ExternalAudio.PLAYING,
            manualRecovery = manual, phase = phase, reason = "return-pending:$kind",
        )
    }

    fun manualRecover(): RoomAction {
        val room = room ?: return RoomAction(reason = "no-session")
        // Only a pending recovery can be completed, and only once. Other states answer duplicate
        // unchanged.
        if (room.phase != HandoffPhase.MANUAL_RECOVERY_REQUIRED || room.closed) {
            return RoomAction(phase = room.phase, reason = "duplicate")
        }
        val resume = room.wasPlaying && !room.userStopped
        val phase = if (resume) HandoffPhase.RADIO_RESUMED else HandoffPhase.RADIO_PLAYING
        this.room = room.copy(externalAudible = true, phase = phase)
        return RoomAction(resumeRadio = resume, phase = phase, reason = "manual")
    }
}
