/*
 * Caption choice with an on/off flag and a language, defaulting to off and "en".
 */
package family.tv

data class CaptionPreference(val enabled: Boolean = false, val language: String = "en")
