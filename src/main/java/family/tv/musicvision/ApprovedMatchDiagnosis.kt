/*
 * Holds one match diagnosis: a kind, an auto-play flag and optional identifying details.
 */
package family.tv.musicvision

data class ApprovedMatchDiagnosis(
    val kind: String,
    val autoPlayAllowed: Boolean,
    val mediaId: String = "",
    val videoId: String = "",
    val fingerprint: String = "",
    val detail: String = "",
    val candidateCount: Int = 0,
)
