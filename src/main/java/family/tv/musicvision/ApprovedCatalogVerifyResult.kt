/*
 * Carries the verification outcome; the fields after reason keep their defaults on every failure.
 */
package family.tv.musicvision

import org.json.JSONObject

data class ApprovedCatalogVerifyResult(
    val ok: Boolean,
    val reason: String,
    val keyId: String = "",
    val catalogVersion: Int = 0,
    val contentSha256: String = "",
    val catalog: JSONObject? = null,
)
