package family.tv.brave

/** Audio state of a third-party app. */
enum class ExternalAudio {
    /** No session of the app is producing audio. */
    SILENT,
    /** The app is producing audio. */
    PLAYING,
    /** The state could not be verified. */
    UNVERIFIED
}
