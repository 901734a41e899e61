// Stand-in for Media3's Player interface, with its Listener and Events.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onEvents(player: Player, events: Events) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onRenderedFirstFrame() {}
        fun onMetadata(metadata: Metadata) {}
    }

    /** The set of events reported together to [Listener.onEvents]. */
    class Events(private val events: Set<Int>)

    val playbackState: Int
    val isPlaying: Boolean
    var playWhenReady: Boolean
    var volume: Float
    var repeatMode: Int
    val playerError: PlaybackException?
    val currentMediaItem: MediaItem?
    val currentMediaItemIndex: Int
    val currentPosition: Long
    val duration: Long
    val isCurrentMediaItemLive: Boolean
    val currentTimeline: Timeline
    val currentTracks: Tracks
    var trackSelectionParameters: TrackSelectionParameters

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun clearMediaItems()
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val PLAYBACK_SUPPRESSION_REASON_NONE = 0
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
        const val EVENT_MEDIA_ITEM_TRANSITION = 1
        const val EVENT_TRACKS_CHANGED = 2
        const val EVENT_PLAYBACK_STATE_CHANGED = 4
        const val EVENT_PLAY_WHEN_READY_CHANGED = 5
        const val EVENT_IS_PLAYING_CHANGED = 7
        const val EVENT_PLAYER_ERROR = 10
        const val EVENT_MEDIA_METADATA_CHANGED = 14
        const val EVENT_VIDEO_SIZE_CHANGED = 25
        const val EVENT_RENDERED_FIRST_FRAME = 26
        const val EVENT_METADATA = 28
    }
}
