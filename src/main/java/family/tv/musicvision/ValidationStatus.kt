/*
 * Lists the outcomes; UniversalMetadata.evaluate produces every value except FAILED.
 */
package family.tv.musicvision

enum class ValidationStatus { CONFIRMED, CANDIDATE, REJECTED, FAILED }
