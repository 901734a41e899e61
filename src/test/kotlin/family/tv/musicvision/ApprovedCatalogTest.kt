package family.tv.musicvision

import java.security.MessageDigest
import java.security.PrivateKey
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApprovedCatalogTest {
    private val pair = KeyPairGenerator().generateKeyPair()
    private val publicKey = (pair.public as EdDSAPublicKey).abyte
    private val shippedKey = ApprovedCatalogTrust.devPublicKeyBase64

    @After fun restoreKey() { ApprovedCatalogTrust.devPublicKeyBase64 = shippedKey }

    private fun catalog(version: Int, revoked: String? = null) = JSONObject()
        .put("schemaVersion", 2).put("catalogVersion", version).put("libraryId", "family")
        .put("entries", JSONArray(listOf("m1", "m2").map {
            JSONObject().put("mediaId", it).put("videoId", "v-$it").put("approvalStatus", "explicit_approved")
                .put("fingerprint", SongNormalizer.fingerprint("Soda Stereo", if (it == "m1") "Persiana Americana" else "Crimen"))
                .put("autoPlayEligible", true).put("preferredForAutoPlay", true)
        }))
        .put("revocations", JSONArray().apply { if (revoked != null) put(JSONObject().put("mediaId", revoked)) })

    private fun envelope(payload: JSONObject, key: PrivateKey = pair.private, edit: (JSONObject) -> Unit = {}): String {
        val bytes = payload.toString().toByteArray()
        val signature = EdDSAEngine(MessageDigest.getInstance("SHA-512")).apply { initSign(key); update(bytes) }.sign()
        val b64 = Base64.getEncoder()
        return JSONObject().put("role", ApprovedCatalogTrust.ENVELOPE_ROLE).put("schemaVersion", 3)
            .put("algorithm", "Ed25519").put("signingStatus", "DEV_SIGNED").put("keyId", ApprovedCatalogTrust.DEV_KEY_ID)
            .put("signedPayloadBase64", b64.encodeToString(bytes)).put("contentSha256", ApprovedCatalogCrypto.sha256Hex(bytes))
            .put("signatureBase64", b64.encodeToString(signature)).also(edit).toString()
    }

    @Test
    fun installsSignedCatalogRefusesOlderAndDiagnosesLookup() {
        val filesDir = RuntimeEnvironment.getApplication().filesDir
        // The shipped key is not ours: the envelope is refused and nothing is stored.
        assertTrue(ApprovedCatalogImporter.importText(filesDir, envelope(catalog(2))).startsWith("Invalid Ed25519 signature rejected"))
        assertFalse(ApprovedCatalogStore.getCatalogStatus(RuntimeEnvironment.getApplication()).present)

        ApprovedCatalogTrust.seedDevPublicKey(Base64.getEncoder().encodeToString(publicKey))
        val saved = ApprovedCatalogImporter.importText(filesDir, envelope(catalog(2, revoked = "m2")))
        assertTrue(saved, saved.startsWith("Approved catalog saved. v2 · 1 entries"))
        assertEquals(2, ApprovedCatalogStore.minAcceptedVersion(filesDir))
        assertEquals("Older catalog version rejected. Previous v2 kept (current).",
            ApprovedCatalogImporter.importText(filesDir, envelope(catalog(1))))

        val hit = ApprovedCatalogDiagnostics.resolve(RuntimeEnvironment.getApplication(), "Soda Stereo", "Persiana Americana")
        assertEquals("Hit" to "v-m1", hit.kind to hit.videoId)
        assertTrue(hit.autoPlayAllowed)
        assertEquals("None", ApprovedCatalogImporter.diagnose(filesDir, "Soda Stereo", "Crimen").kind)
        assertTrue(ApprovedCatalogImporter.lastGoodIntact(filesDir))
    }

    @Test
    fun verifierRefusesUnsignedTamperedUnknownKeyAndStaleEnvelopes() {
        val trusted = mapOf(ApprovedCatalogTrust.DEV_KEY_ID to publicKey)
        fun reason(text: String, floor: Int = 1) = ApprovedCatalogVerifier.verify(text, trusted, floor).reason
        assertEquals("verified", reason(envelope(catalog(3))))
        assertEquals("unsigned-rejected", reason(envelope(catalog(3)) { it.put("signingStatus", "UNSIGNED DEVELOPMENT ONLY") }))
        assertEquals("unknown-keyId", reason(envelope(catalog(3)) { it.put("keyId", "someone-else") }))
        assertEquals("content-hash-mismatch", reason(envelope(catalog(3)) {
            it.put("signedPayloadBase64", Base64.getEncoder().encodeToString(catalog(4).toString().toByteArray()))
        }))
    }
}
