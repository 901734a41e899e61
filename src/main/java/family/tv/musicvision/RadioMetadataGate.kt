/*
 * Recognizes family radio items by a fixed media id prefix.
 */
package family.tv.musicvision

object RadioMetadataGate {
    fun isFamilyRadioItem(mediaId: String?): Boolean = mediaId?.startsWith("rb:") == true
}
