/*
 * Checks a signed catalog envelope and then trims and filters the catalog it carries. verify stops
 * at the first failed check and returns a reason code. The checks run in this order: JSON parse,
 * envelope role, schema and algorithm, signing status, key lookup, payload hash, Ed25519
 * signature, payload JSON and schema, then version floor. Only a successful result holds the
 * parsed catalog, which is the kind of object applyRevocations and eligibleEntries take; neither
 * of them checks signatures again.
 */
package family.tv.musicvision

import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object ApprovedCatalogVerifier {
    /**
     * Verifies a signed approved-catalog envelope.
     * minCatalogVersion: catalogs with an older catalogVersion are rejected.
     */
    fun verify(
        envelopeText: String,
        trustedKeys: Map<String, ByteArray> = ApprovedCatalogTrust.trustedKeys(),
        minCatalogVersion: Int = 1,
    ): ApprovedCatalogVerifyResult {
        val envelope = try {
            JSONObject(envelopeText)
        } catch (_: Throwable) {
            return ApprovedCatalogVerifyResult(false, "invalid-json")
        }
        if (envelope.optString("role") != "musicvision-approved-catalog-envelope") {
            return ApprovedCatalogVerifyResult(false, "bad-role")
        }
        if (envelope.optInt("schemaVersion") != 3) {
            return ApprovedCatalogVerifyResult(false, "bad-envelope-schema")
        }
        if (envelope.optString("algorithm") != "Ed25519") {
            return ApprovedCatalogVerifyResult(false, "bad-algorithm")
        }
        val status = envelope.optString("signingStatus")
        // A blank or missing signingStatus is rejected just like either unsigned marker; any other
        // value goes on to the key and signature checks.
        if (status.isNotBlank() && status != "UNSIGNED" && status != "UNSIGNED DEVELOPMENT ONLY") {
            // proceed to signature checks
        } else {
            return ApprovedCatalogVerifyResult(false, "unsigned-rejected")
        }
        val keyId = envelope.optString("keyId")
        // The verification key is picked only by keyId from trustedKeys, so an unknown id is
        // rejected before anything is decoded.
        val publicKey = trustedKeys[keyId]
            ?: return ApprovedCatalogVerifyResult(false, "unknown-keyId")
        val payloadBytes = ApprovedCatalogCrypto.decodeBase64(envelope.optString("signedPayloadBase64"))
            ?: return ApprovedCatalogVerifyResult(false, "missing-signed-payload")
        // The hash is taken over the decoded payload bytes, not the base64 text, and the declared
        // value is uppercased before an exact string comparison.
        val actualSha = ApprovedCatalogCrypto.sha256Hex(payloadBytes)
        val declaredSha = envelope.optString("contentSha256").uppercase()
        if (actualSha != declaredSha) {
            return ApprovedCatalogVerifyResult(false, "content-hash-mismatch")
        }
        val signature = ApprovedCatalogCrypto.decodeBase64(envelope.optString("signatureBase64"))
            ?: return ApprovedCatalogVerifyResult(false, "missing-signature")
        // The signature is checked over the same decoded bytes that were hashed, so the catalog
        // parsed below is exactly the signed content.
        if (!ApprovedCatalogCrypto.verifyEd25519(publicKey, payloadBytes, signature)) {
            return ApprovedCatalogVerifyResult(false, "bad-signature")
        }
        val catalog = try {
            JSONObject(String(payloadBytes, Charsets.UTF_8))
        } catch (_: Throwable) {
            return ApprovedCatalogVerifyResult(false, "signed-payload-not-json")
        }
        // A missing schemaVersion reads as 0 and is rejected.
        if (catalog.optInt("schemaVersion") < 2) {
            return ApprovedCatalogVerifyResult(false, "bad-catalog-schema")
        }
        // The signed catalog's own catalogVersion wins, and the envelope's value is used only when
        // the catalog lacks one.
        val candidateVersion = catalog.optInt("catalogVersion", envelope.optInt("catalogVersion"))
        // The envelope can only raise the floor; for example, with an argument of 3, an envelope
        // minimum of 5 and a catalog version of 4, the floor is 5 and the catalog is rejected.
        val floor = maxOf(minCatalogVersion, envelope.optInt("minCatalogVersion", 1))
        if (candidateVersion < floor) {
            return ApprovedCatalogVerifyResult(false, "catalog-version-too-old")
        }
        return ApprovedCatalogVerifyResult(
            ok = true,
            reason = "verified",
            keyId = keyId,
            catalogVersion = candidateVersion,
            contentSha256 = actualSha,
            catalog = catalog,
        )
    }

    fun applyRevocations(catalog: JSONObject): JSONObject {
        val revoked = mutableSetOf<String>()
        val revocations = catalog.optJSONArray("revocations") ?: JSONArray()
        for (i in 0 until revocations.length()) {
            val r = revocations.optJSONObject(i) ?: continue
            listOf("mediaId", "videoId").forEach { key ->
                val v = r.optString(key)
                if (v.isNotBlank()) revoked.add(v)
            }
        }
        // With nothing revoked, the same input object is returned; otherwise the work below is
        // done on a copy.
        if (revoked.isEmpty()) return catalog
        val entries = catalog.optJSONArray("entries") ?: JSONArray()
        val filtered = JSONArray()
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            val mediaId = e.optString("mediaId")
            val videoId = e.optString("videoId")
            // Both id kinds share one set, so a revoked id removes an entry whether it appears as
            // its mediaId or its videoId.
            if (mediaId in revoked || videoId in revoked) continue
            filtered.put(e)
        }
        // Reparsing the serialized text makes a separate object, so the caller's catalog and its
        // stats stay unmodified.
        val out = JSONObject(catalog.toString())
        out.put("entries", filtered)
        out.put("entryCount", filtered.length())
        val stats = out.optJSONObject("stats") ?: JSONObject()
        stats.put("entryCount", filtered.length())
        // This counts distinct revoked ids, not removed entries: one revocation with mediaId "a"
        // and videoId "b" gives 2 even if no entry matches.
        stats.put("revocationsApplied", revoked.size)
        out.put("stats", stats)
        return out
    }

    fun eligibleEntries(catalog: JSONObject): JSONArray {
        val entries = catalog.optJSONArray("entries") ?: JSONArray()
        val eligible = JSONArray()
        for (i in 0 until entries.length()) {
            val e = entries.optJSONObject(i) ?: continue
            if (e.optString("approvalStatus") != "explicit_approved") continue
            // status takes precedence; readyStatus is read only when status is absent.
            val ready = e.optString("status", e.optString("readyStatus"))
            if (ready == "revoked") continue
            eligible.put(e)
        }
        return eligible
    }
}
