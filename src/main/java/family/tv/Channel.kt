/*
 * Holds one channel's playlist entry; only id, name and url are required, and epgId falls back to
 * the channel's own id.
 */
package family.tv

data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val language: String = "other",
    val country: String = "Other",
    val group: String = "General",
    val radio: Boolean = false,
    val provenance: String = "User playlist — authorization asserted by owner; not independently verified",
    val epgId: String = id,
    val recordingAllowed: Boolean = false,
    val logoUrl: String = "",
)
