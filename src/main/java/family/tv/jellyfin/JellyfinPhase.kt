package family.tv.jellyfin

internal enum class JellyfinPhase { UNCONFIGURED, CONNECTING, CONNECTED, ERROR }
