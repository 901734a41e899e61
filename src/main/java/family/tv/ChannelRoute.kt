/*
 * Holds one way to open a channel, through a provider package and URL.
 */
package family.tv

/**
 * Unless set otherwise, a route is an external-channel direct-link candidate with autoplay off.
 */
data class ChannelRoute(
    val id: String,
    val channelId: String,
    val provider: String,
    val packageName: String,
    val url: String,
    val type: ChannelRouteType = ChannelRouteType.EXTERNAL_CHANNEL,
    val status: String = "DIRECT_LINK_CANDIDATE",
    val verifiedAt: String = "",
    val evidence: String = "",
    val autoplay: Boolean = false,
    val nativeChannelId: String = "",
    val lastChecked: String = "",
)
