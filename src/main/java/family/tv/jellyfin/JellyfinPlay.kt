/*
 * A playback URL paired with a direct flag.
 */
package family.tv.jellyfin

data class JellyfinPlay(
    val url: String,
    val direct: Boolean,
)
