package family.tv.musicvision

/**
 * Pairs a video id with its watch URL and an embeddable flag.
 */
data class CatalogTarget(
    val videoId: String,
    val watchUrl: String,
    val embeddable: Boolean
)
