/*
 * Carries a link's kind, message, and optional stream list and codec.
 */
package family.tv

data class ResolvedLink(val kind: LinkKind, val message: String, val streams: List<String> = emptyList(), val codec: String = "")
