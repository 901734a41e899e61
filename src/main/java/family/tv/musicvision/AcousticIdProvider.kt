/*
 * Named, switchable providers that map mono PCM16 samples to a parsed song or null.
 */
package family.tv.musicvision

interface AcousticIdProvider {
    val name: String
    val enabled: Boolean
    suspend fun identify(samplePcm16Mono: ByteArray, sampleRateHz: Int): ParsedSong?
}
