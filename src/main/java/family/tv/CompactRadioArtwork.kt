/*
 * Looks up cached artwork for the draft's artist and title, and falls back to a default
 * CachedArtwork if the lookup fails.
 */
package family.tv

import android.content.Context
import family.tv.musicvision.CachedArtwork
import family.tv.musicvision.NowPlaying
import family.tv.musicvision.NowPlayingArt

private class CompactRadioArtwork(private val context: Context, private val draft: NowPlaying) {
  suspend fun load(): CachedArtwork = runCatching {
    NowPlayingArt.cached(context, draft.artist, draft.title)
  }.getOrDefault(CachedArtwork())
}
