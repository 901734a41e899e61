/*
 * VIDEO_AUDIO is the only mode in which BraveRadio pauses playing radio.
 */
package family.tv.brave

internal enum class BraveOpenMode { VISUAL, VIDEO_AUDIO }
