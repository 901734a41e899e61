// Stand-in for Media3's Player interface, with its Listener and Events.
package androidx.media3.common

interface Player {
    /**
     * Only these callbacks are declared; Media3's Listener has more, each also with an empty
     * default.
     */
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

    /** The events reported together to [Listener.onEvents]; the app reads none of them. */
    class Events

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
    }
}
