/*
 * One fetched batch of stations, plus the offset for the next request.
 */
package family.tv

data class RadioPage(
    val stations: List<RadioStation>,
    val nextOffset: Int,
    val hasMore: Boolean,
)
