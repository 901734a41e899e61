/*
 * A reply code and body text, with failure empty unless set.
 */
package family.tv.jellyfin

data class JellyfinReply(
    val code: Int,
    val body: String,
    val failure: String = "",
)
