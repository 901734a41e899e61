/*
 * Enumerates eight categories a link can be classified into.
 */
package family.tv

enum class LinkKind {
    DIRECT,
    PLAYLIST,
    WEBPAGE,
    APPLICATION,
    INVALID,
    AUTHENTICATION,
    PRIVATE,
    INCOMPATIBLE,
}
