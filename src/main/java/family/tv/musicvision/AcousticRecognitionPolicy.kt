package family.tv.musicvision

/**
 * Acoustic recognition is off; no external provider is authorized.
 */
object AcousticRecognitionPolicy {
    /**
     * Preference key for the owner's opt-in. Setting it alone never permits sending, because
     * externalAllowed also requires an authorized provider and tested, which defaults to false.
     */
    const val PREF_EXTERNAL = "musicvision.externalRecognition"

    /**
     * Whether the recognition path has been exercised with real audio.
     */
    const val testedWithRealAudio = false

    /**
     * Status line for the acoustic-recognition surfaces. When the external option is
     * enabled, the line also states that no provider is authorized.
     */
    fun statusMessage(prefEnabled: Boolean): String =
        if (prefEnabled) {
            "Acoustic recognition is off. It has not been tested with real audio. The external option was checked, but no provider is authorized."
        } else {
            "Acoustic recognition is off. It has not been tested with real audio."
        }

    /** A record may be sent ONLY if the owner enabled this, the provider is authorized, AND it was tested. */
    fun externalAllowed(prefEnabled: Boolean, providerEnabled: Boolean, tested: Boolean = false): Boolean =
        prefEnabled && providerEnabled && tested
}
