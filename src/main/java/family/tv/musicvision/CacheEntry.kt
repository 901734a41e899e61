/*
 * Holds a cached item's name, byte size and expiry time in milliseconds.
 */
package family.tv.musicvision

data class CacheEntry(val name: String, val bytes: Long, val expiresAtMs: Long)
