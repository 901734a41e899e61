package family.tv.musicvision

/** ShazamKit hook; disabled and never identifies a song. */
class ShazamKitAcousticProvider : AcousticIdProvider {
    override val name = "shazamkit"
    override var enabled = false
        private set

    /**
     * Always returns null for any sample; enabled stays false, since only this class can set it.
     */
    override suspend fun identify(samplePcm16Mono: ByteArray, sampleRateHz: Int): ParsedSong? {
        return null
    }
}
