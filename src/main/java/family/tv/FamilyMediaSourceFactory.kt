/*
 * Builds media sources for playback. Every MediaSource.Factory member is delegated to a
 * DefaultMediaSourceFactory except createMediaSource. That method sends .m3u8 URLs from one fixed
 * host to an HLS factory that uses custom playlist parsers, and sends everything else to the
 * default factory.
 */
package family.tv

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

@OptIn(UnstableApi::class)
class FamilyMediaSourceFactory private constructor(
    private val fallback: DefaultMediaSourceFactory,
    private val hls: HlsMediaSource.Factory
) : MediaSource.Factory by fallback {
    constructor(context: Context) : this(
        DefaultMediaSourceFactory(context),
        HlsMediaSource.Factory(DefaultDataSource.Factory(context)).setPlaylistParserFactory(PublisherPlaylistParsers())
    )

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val uri = mediaItem.localConfiguration?.uri
        // The host must match exactly, ignoring case. A null URI falls through to the default
        // factory. Query strings are outside the path, so "a.m3u8?x=1" still matches.
        return if (uri?.host.equals("30a-tv.com", true) && uri?.path.orEmpty().endsWith(".m3u8", true)) {
            hls.createMediaSource(mediaItem)
        } else {
            fallback.createMediaSource(mediaItem)
        }
    }
}
