/*
 * Connection states: not configured, connecting, connected, or failed with an error.
 */
package family.tv.jellyfin

enum class JellyfinPhase { UNCONFIGURED, CONNECTING, CONNECTED, ERROR }
