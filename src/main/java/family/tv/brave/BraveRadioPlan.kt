/*
 * Result of BraveRadio.opening; pauseRadio is true only for VIDEO_AUDIO with radio playing.
 */
package family.tv.brave

internal data class BraveRadioPlan(val pauseRadio: Boolean)
