/*
 * Pairs the launched route, or null if none, with each attempt's status.
 */
package family.tv

data class ChannelRouteResult(
    val launched: ChannelRoute?,
    val attempts: List<Pair<String, RouteLaunchStatus>>,
)
