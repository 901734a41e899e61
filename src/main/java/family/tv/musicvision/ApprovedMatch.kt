/*
 * Outcomes of looking up an approved entry, from a single hit with alternatives through pending
 * normalization and ambiguity to none.
 */
package family.tv.musicvision

sealed class ApprovedMatch {
    data class Hit(val entry: org.json.JSONObject, val alternatives: List<org.json.JSONObject> = emptyList()) : ApprovedMatch()
    data class PendingNormalization(val fingerprint: String, val entries: List<org.json.JSONObject>) : ApprovedMatch()
    data class Ambiguous(val entries: List<org.json.JSONObject>) : ApprovedMatch()
    data object None : ApprovedMatch()
}
