package family.tv.musicvision

import java.util.Base64

/**
 * The pinned signing-key registry.
 */
object ApprovedCatalogTrust {
    const val DEV_KEY_ID: String = "mv-dev-ed25519-20261029"

    /** Raw 32-byte Ed25519 public key, base64. */
    @Volatile var devPublicKeyBase64: String = "HwfVKK7h45vbN9Hib+YQeU/cBMyQqboj4tinxlET4jY="

    /**
     * An empty map means no key id is trusted, which happens when the configured key does not
     * decode to 32 bytes.
     */
    fun trustedKeys(): Map<String, ByteArray> {
        val raw = decodeKey(devPublicKeyBase64) ?: return emptyMap()
        return mapOf(DEV_KEY_ID to raw)
    }

    fun decodeKey(base64: String): ByteArray? {
        if (base64.isBlank()) {
            return null
        }
        val bytes = runCatching { Base64.getDecoder().decode(base64.trim()) }.getOrNull() ?: return null
        // Invalid base64 or a wrong length gives null instead of throwing.
        return bytes.takeIf { it.size == 32 }
    }

    fun seedDevPublicKey(base64: String) {
        // Validates before storing and keeps the trimmed form.
        require(decodeKey(base64) != null) { "dev public key must be 32 raw Ed25519 bytes" }
        devPublicKeyBase64 = base64.trim()
    }

    const val ENVELOPE_SCHEMA: Int = 3

    const val ENVELOPE_ROLE: String = "musicvision-approved-catalog-envelope"

    const val ALGORITHM: String = "Ed25519"

    /** A genuine catalog version is positive; this is the floor of the replay watermark. */
    const val MIN_CATALOG_VERSION = 1
}
