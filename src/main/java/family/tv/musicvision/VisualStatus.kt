/*
 * Five states a song visual can be in, from PENDING to FAILED.
 */
package family.tv.musicvision

enum class VisualStatus { PENDING, MATCHED, NO_MATCH, MANUAL, FAILED }
