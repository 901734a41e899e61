/*
 * Carries a code, type and prefix, with failure empty unless set.
 */
package family.tv.jellyfin

internal data class JellyfinPeek(
    val code: Int,
    val type: String,
    val prefix: String,
    val failure: String = "",
)
