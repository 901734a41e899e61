/*
 * Result of a login attempt; userId and token default to empty.
 */
package family.tv.jellyfin

data class JellyfinLogin(
    val phase: JellyfinPhase,
    val message: String,
    val userId: String = "",
    val token: String = "",
)
