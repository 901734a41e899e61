/*
 * Provider that reports itself disabled and returns null for every sample.
 */
package family.tv.musicvision

object DisabledAcousticIdProvider : AcousticIdProvider {
    override val name = "disabled"
    override val enabled = false
    override suspend fun identify(samplePcm16Mono: ByteArray, sampleRateHz: Int): ParsedSong? = null
}
