/*
 * Outcome of routing a validation status for recognition.
 */
package family.tv.musicvision

enum class RecognitionStep { RECORD, HOLD, ACOUSTIC }
