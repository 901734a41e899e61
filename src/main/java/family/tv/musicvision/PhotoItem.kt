/*
 * Immutable record of one photo entry, compared and copied by all seven fields.
 */
package family.tv.musicvision

data class PhotoItem(
    val id: String,
    val ref: String,
    val source: String,
    val status: String,
    val order: Int,
    val primary: Boolean,
    val origin: String
)
