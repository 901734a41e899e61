/*
 * Records one proposed song identification with its source, confidence, time, method and
 * validation state.
 */
package family.tv.musicvision

data class SongCandidate(
    val title: String,
    val artist: String,
    val station: String,
    val sourceType: MetadataOrigin,
    val confidence: Float,
    val timestampMs: Long,
    val identificationMethod: IdentificationMethod,
    val validationStatus: ValidationStatus,
    val fingerprint: String = ""
)
