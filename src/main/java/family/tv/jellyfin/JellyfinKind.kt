package family.tv.jellyfin

/** The visual group a Jellyfin item falls into. */
enum class JellyfinKind { MUSIC, MUSIC_VIDEO, CONCERT, MOVIE }
