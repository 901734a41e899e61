/*
 * Builds a Media3 MediaItem from a RadioStation and starts it on a Player. play relies on
 * mediaItem, and mediaItem relies on canPlay, so a rejected station never reaches the player.
 */
package family.tv

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player

/** Station-to-Media3 contract; only HLS streams get an explicit MIME type. */
object RadioPlayback {
    /**
     * External stations are refused before RadioRules is consulted.
     */
    fun canPlay(station: RadioStation): Boolean =
        !station.external && RadioRules.eligible(station, true)

    fun mediaItem(station: RadioStation): MediaItem? {
        if (!canPlay(station)) return null
        // The codec comparison ignores case, so "hls" also gets the HLS MIME type; a null MIME
        // type leaves Media3 to infer the format from the URI.
        val mime = if (station.codec.equals("HLS", true)) "application/x-mpegURL" else null
        return MediaItem.Builder()
            .setUri(station.url)
            .setMimeType(mime)
            .setMediaId("rb:${station.id}")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtist("Family Radio")
                    .build(),
            )
            .build()
    }

    /**
     * A return of false means the player was left untouched; prepare follows setMediaItem so the
     * new item is the one loaded.
     */
    fun play(player: Player, station: RadioStation): Boolean {
        val item = mediaItem(station) ?: return false
        player.setMediaItem(item)
        player.prepare()
        player.play()
        return true
    }
}
