package family.tv.musicvision

import android.content.Context
import family.tv.brave.BraveOpen
import family.tv.brave.BraveOpenMode
import family.tv.brave.BraveWatch

/** Builds watch targets for LINK_ONLY videos. */
object CatalogLink {

    /** A watch target, or null unless the video is LINK_ONLY with an http(s) URL. */
    fun target(video: CatalogVideo): CatalogTarget? {
        if (video.playbackMode != CatalogPlayback.LINK_ONLY) return null
        if (!video.sourceUrl.startsWith("https://") &&
            !video.sourceUrl.startsWith("http://")
        ) return null
        return CatalogTarget(
            videoId = video.id,
            watchUrl = video.sourceUrl,
            embeddable = YoutubeDataApi.isEmbedId(video.id),
        )
    }

    /**
     * Opens a LINK_ONLY YouTube watch URL through Brave. Returns false when the
     * video has no target or the URL is not a YouTube one.
     */
    fun openExternal(
        context: Context,
        video: CatalogVideo,
        pauseRadio: () -> Unit = {},
        resumeRadio: () -> Unit = {},
        videoAudio: Boolean = false,
        radioPlaying: Boolean = false,
        stationId: String = "",
    ): Boolean {
        val watch = target(video) ?: return false
        // Only YouTube watch URLs are handed to Brave; any other http(s) target returns false
        // without opening anything.
        if (!BraveWatch.isYouTube(watch.watchUrl)) return false
        val open = BraveOpen(
            mode = if (videoAudio) {
                BraveOpenMode.VIDEO_AUDIO
            } else {
                BraveOpenMode.VISUAL
            },
            radioPlaying = radioPlaying,
            stationId = stationId,
            pause = pauseRadio,
            resume = resumeRadio,
        )
        return BraveWatch.open(context, watch.watchUrl, open)
    }
}
