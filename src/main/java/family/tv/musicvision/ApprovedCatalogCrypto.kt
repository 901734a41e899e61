/*
 * Hashing, canonical serialization and Ed25519 checks for signed catalog JSON. canonicalBytes
 * rebuilds objects recursively, inserting keys in sorted order, then pretty-prints them with a
 * two-space indent and a trailing newline, ready for sha256Hex. verifyEd25519 and decodeBase64
 * return false or null on malformed input instead of throwing.
 */
package family.tv.musicvision

import java.security.MessageDigest
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

object ApprovedCatalogCrypto {
    fun sha256Hex(bytes: ByteArray): String {
        // Each byte becomes two uppercase hex digits, so a 32-byte digest gives 64 characters; for
        // example, byte 0x0a becomes "0A".
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02X".format(it) }
    }

    /** Stable pretty JSON serialization with sorted keys, for hashing. */
    fun canonicalBytes(catalogObject: JSONObject): ByteArray {
        val sorted = sortObject(catalogObject)
        return (pretty(sorted) + "\n").toByteArray(Charsets.UTF_8)
    }

    fun verifyEd25519(publicKeyRaw: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Raw Ed25519 public keys are exactly 32 bytes; any other size, or an empty signature, is
        // rejected before any key object is built.
        if (publicKeyRaw.size != 32 || signature.isEmpty()) return false
        // Any exception from building the key or verifying, such as an invalid key encoding,
        // yields false rather than propagating.
        return runCatching {
            val spec = EdDSANamedCurveTable.getByName("Ed25519")
            val pubSpec = EdDSAPublicKeySpec(publicKeyRaw, spec)
            val pubKey = EdDSAPublicKey(pubSpec)
            // The engine digests with the curve spec's own hash algorithm, which is SHA-512 for
            // Ed25519.
            val engine = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
            engine.initVerify(pubKey)
            engine.update(message)
            engine.verify(signature)
        }.getOrDefault(false)
    }

    /**
     * Trims surrounding whitespace, then uses the basic, non-URL-safe decoder; characters outside
     * its alphabet make the result null.
     */
    fun decodeBase64(value: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(value.trim()) }.getOrNull()

    private fun pretty(obj: JSONObject): String = obj.toString(2)

    private fun prettyArray(array: JSONArray): String = array.toString(2)

    private fun sortJson(value: Any?): Any? {
        // JSON nulls become Kotlin null, and JSONObject.put with null removes the key, so
        // null-valued members are dropped from sorted objects.
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is JSONObject -> sortObject(value)
            is JSONArray -> sortArray(value)
            is Map<*, *> -> sortObject(JSONObject(value))
            is List<*> -> sortArray(JSONArray(value))
            else -> value
        }
    }

    private fun sortObject(obj: JSONObject): JSONObject {
        // Keys sort in String natural order by UTF-16 code unit, so "B" comes before "a".
        val keys = obj.keys().asSequence().toList().sorted()
        return JSONObject().apply {
            for (key in keys) put(key, sortJson(obj.opt(key)))
        }
    }

    private fun sortArray(array: JSONArray): JSONArray =
        JSONArray().apply {
            for (i in 0 until array.length()) put(sortJson(array.opt(i)))
        }
}
