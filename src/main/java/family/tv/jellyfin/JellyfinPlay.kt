package family.tv.jellyfin

internal data class JellyfinPlay(
    val url: String,
    val direct: Boolean,
)
