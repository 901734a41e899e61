/*
 * Metadata kept for one imported local video; durationMs may be null.
 */
package family.tv.musicvision

import java.time.Instant

data class LocalVideoEntry(
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val durationMs: Long?,
    val importedAt: Instant,
)
