/*
 * Pure state machine deciding how the music video and the radio share the audio. Each function
 * takes the current VideoAudioState and one input: a new song, a speaker toggle, a player event or
 * a close. It returns a VideoAudioStep holding the next state and the radio and player actions to
 * carry out. Nothing is stored here, so the caller must keep the returned state, pass it into the
 * next call and perform the step flags itself. radioWasPlaying remembers whether the radio was
 * paused when video audio took over, so leaving that mode can ask for the radio to resume.
 */
package family.tv.musicvision

object VideoAudioSession {

    const val mutedNotice = ""
    const val unavailableNotice = "The video is not available. The radio keeps playing."
    const val blockedNotice = "The video did not start on its own. The radio keeps playing."

    /**
     * Maps the empty notice and the known muted-video notices, in several wordings, to an empty
     * string so they draw no attention; any other notice is returned unchanged.
     */
    fun attention(notice: String): String = when (notice) {
        "", mutedNotice, "Muted video. The radio keeps playing.", "Video is muted. The radio keeps playing.", "Video en silencio. La radio sigue sonando." -> ""
        else -> notice
    }

    /**
     * Builds a fresh state for a new song, dropping any pin and radioWasPlaying. With nothing
     * playable, the player stays muted and no video is loaded. Otherwise the video is replaced and
     * played muted while the radio keeps the audio.
     */
    fun present(hasPlayable: Boolean): VideoAudioStep {
        if (!hasPlayable) {
            return VideoAudioStep(
                state = VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE, notice = unavailableNotice),
                pauseRadio = false,
                resumeRadio = false,
                mutePlayer = true,
                playMuted = false,
                replaceVideo = false,
                naturalEnd = false,
            )
        }
        return VideoAudioStep(
            state = VideoAudioState(VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED),
            pauseRadio = false,
            resumeRadio = false,
            mutePlayer = true,
            playMuted = true,
            replaceVideo = true,
            naturalEnd = false,
        )
    }

    /**
     * Speaker toggle. Muted video becomes video audio, pausing the radio only if it is playing now
     * and remembering that. Video audio goes back to muted and resumes the radio only if it had
     * been paused for it. An unavailable video ignores the toggle.
     */
    fun speaker(state: VideoAudioState, radioPlaying: Boolean): VideoAudioStep = when (state.mode) {
        VideoListenMode.VIDEO_UNAVAILABLE -> VideoAudioStep(
            state = state,
            pauseRadio = false,
            resumeRadio = false,
            mutePlayer = true,
            playMuted = false,
            replaceVideo = false,
            naturalEnd = false,
        )
        VideoListenMode.VIDEO_AUDIO_ACTIVE -> VideoAudioStep(
            state = state.copy(
                mode = VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED,
                radioWasPlaying = false,
                notice = mutedNotice,
            ),
            pauseRadio = false,
            resumeRadio = state.radioWasPlaying,
            mutePlayer = true,
            playMuted = false,
            replaceVideo = false,
            naturalEnd = false,
        )
        VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED -> VideoAudioStep(
            state = state.copy(
                mode = VideoListenMode.VIDEO_AUDIO_ACTIVE,
                radioWasPlaying = radioPlaying,
                notice = "",
            ),
            pauseRadio = radioPlaying,
            resumeRadio = false,
            mutePlayer = false,
            playMuted = false,
            replaceVideo = false,
            naturalEnd = false,
        )
    }

    fun event(state: VideoAudioState, playerEvent: VideoPlayerEvent): VideoAudioStep = when (playerEvent) {
        VideoPlayerEvent.PLAYING -> {
            // The player is told to stay muted whenever video audio is not the active mode, so a
            // video that starts playing cannot take over from the radio.
            val confirmation = state.mode != VideoListenMode.VIDEO_AUDIO_ACTIVE
            VideoAudioStep(
                state = state.copy(notice = ""),
                pauseRadio = false,
                resumeRadio = false,
                mutePlayer = confirmation,
                playMuted = false,
                replaceVideo = false,
                naturalEnd = false,
            )
        }
        // A natural end always returns to muted video and drops the pin; the radio resumes only
        // when video audio had paused it.
        VideoPlayerEvent.ENDED -> VideoAudioStep(
            state = state.copy(
                mode = VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED,
                radioWasPlaying = false,
                pinnedSongKey = "",
                notice = "",
            ),
            pauseRadio = false,
            resumeRadio = state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE && state.radioWasPlaying,
            mutePlayer = true,
            playMuted = false,
            replaceVideo = false,
            naturalEnd = true,
        )
        VideoPlayerEvent.AUTOPLAY_BLOCKED -> {
            // If autoplay is blocked while video audio is active, the video is given up and the
            // radio resumed if it was paused. While muted, the mode stays muted with the blocked
            // notice and the rest of the state kept.
            if (state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) {
                VideoAudioStep(
                    state = VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE, notice = unavailableNotice),
                    pauseRadio = false,
                    resumeRadio = state.radioWasPlaying,
                    mutePlayer = true,
                    playMuted = false,
                    replaceVideo = false,
                    naturalEnd = false,
                )
            } else {
                VideoAudioStep(
                    state = state.copy(
                        mode = VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED,
                        notice = blockedNotice,
                    ),
                    pauseRadio = false,
                    resumeRadio = false,
                    mutePlayer = true,
                    playMuted = false,
                    replaceVideo = false,
                    naturalEnd = false,
                )
            }
        }
        VideoPlayerEvent.ERROR -> VideoAudioStep(
            state = VideoAudioState(VideoListenMode.VIDEO_UNAVAILABLE, notice = unavailableNotice),
            pauseRadio = false,
            resumeRadio = state.radioWasPlaying,
            mutePlayer = true,
            playMuted = false,
            replaceVideo = false,
            naturalEnd = false,
        )
    }

    /**
     * While video audio is active, a song change keeps the current video and its sound and records
     * the new key in pinnedSongKey; otherwise the new song is presented from scratch.
     */
    fun songChanged(state: VideoAudioState, songKey: String, hasPlayable: Boolean): VideoAudioStep =
        if (state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) {
            VideoAudioStep(
                state = state.copy(pinnedSongKey = songKey),
                pauseRadio = false,
                resumeRadio = false,
                mutePlayer = false,
                playMuted = false,
                replaceVideo = false,
                naturalEnd = false,
            )
        } else present(hasPlayable)

    /**
     * Closing demotes video audio to muted, clears the pin and the radio memory, and resumes the
     * radio if it was paused for the video; the notice is kept.
     */
    fun close(state: VideoAudioState): VideoAudioStep = VideoAudioStep(
        state = state.copy(
            mode = if (state.mode == VideoListenMode.VIDEO_AUDIO_ACTIVE) VideoListenMode.RADIO_ACTIVE_VIDEO_MUTED else state.mode,
            radioWasPlaying = false,
            pinnedSongKey = "",
        ),
        pauseRadio = false,
        resumeRadio = state.radioWasPlaying,
        mutePlayer = true,
        playMuted = false,
        replaceVideo = false,
        naturalEnd = false,
    )
}
