/*
 * Fetches cached artwork by the draft's artist and title; any thrown failure yields an empty
 * CachedArtwork.
 */
package family.tv.musicvision

import android.content.Context

internal suspend fun loadCachedArtwork(context: Context, draft: NowPlaying): CachedArtwork {
  return runCatching { NowPlayingArt.cached(context, draft.artist, draft.title) }
    .getOrDefault(CachedArtwork())
}
