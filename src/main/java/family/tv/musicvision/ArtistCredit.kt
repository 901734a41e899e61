/*
 * Pairs an artist name with a role, compared by value equality.
 */
package family.tv.musicvision

data class ArtistCredit(val name: String, val role: String)
