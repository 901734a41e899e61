/*
 * Decides which external channel links may be opened, in what order, and tries them. usable gates
 * every route on type, status, non-blank ids and evidence, a parseable timestamp, and an HTTPS URL
 * on the provider's own host. verified and playbackVerified add stricter status sets on top of it.
 * ordered ranks routes, and launch records each attempt's outcome for failureReason.
 */
package family.tv

import java.net.URI
import java.time.Instant

object ChannelRouteRules {
    private val statuses = setOf("DIRECT_LINK_VERIFIED", "ROUTE_VERIFIED", "PLAYBACK_VERIFIED")
    private val playbackStatuses = setOf("DIRECT_LINK_VERIFIED", "PLAYBACK_VERIFIED")
    /**
     * LINK_CANDIDATE routes can be launched but never count as verified.
     */
    private val usableStatuses = statuses + "LINK_CANDIDATE"

    // Provider package to the HTTPS host its channel links must point at.
    private val hosts = mapOf(
        "tv.pluto.android" to "pluto.tv",
        "com.sling" to "watch.sling.com",
        "com.samsung.android.tvplus" to "open.samsungtvplus.com",
    )

    fun verified(route: ChannelRoute) = route.status in statuses && usable(route)
    fun playbackVerified(route: ChannelRoute) = route.status in playbackStatuses && usable(route)

    fun usable(route: ChannelRoute): Boolean = route.type == ChannelRouteType.EXTERNAL_CHANNEL &&
        route.status in usableStatuses && route.channelId.isNotBlank() && route.id.isNotBlank() && route.evidence.isNotBlank() &&
        runCatching {
            // Candidates are dated by lastChecked and verified routes by verifiedAt; a blank or
            // malformed timestamp throws, which getOrDefault turns into false.
            Instant.parse(if (route.status == "LINK_CANDIDATE") route.lastChecked else route.verifiedAt)
            val uri = URI(route.url)
            // An unmapped package gives a null host and fails; port -1 means no explicit port.
            uri.scheme == "https" && uri.userInfo == null && hosts[route.packageName] == uri.host && uri.fragment == null &&
                uri.port in listOf(-1, 443) && channelDestination(uri)
        }.getOrDefault(false)

    // Checks that the link opens a specific live channel on the provider's host.
    private fun channelDestination(uri: URI) = when (uri.host) {
        "pluto.tv" -> uri.path.matches(Regex("/us/watch/live-tv/[A-Za-z0-9-]+/?"))
        "watch.sling.com" -> uri.path.matches(Regex("/1/channel/[a-f0-9]{32}/(browse|watch)"))
        "open.samsungtvplus.com" -> {
            val q = uri.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull { it.split(*charArrayOf(), limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }.toMap()
            uri.path in listOf("", "/") && q["action"] == "play" && q["target_type"] == "1" &&
                (!q.containsKey("target_id") || Regex("").matches(q["target_id"].orEmpty())) &&
                Regex("[0-9]+").matches(q["target_number"].orEmpty())
        }
        else -> false
    }

    /**
     * Keeps the first route per id, then sorts by the preferred id, then playback-verified, other
     * verified and candidate routes, then provider. For example, an unpreferred Sling
     * PLAYBACK_VERIFIED route comes before a Samsung ROUTE_VERIFIED one.
     */
    fun ordered(routes: List<ChannelRoute>, preferred: String = "", exclude: Set<String> = emptySet()) =
        routes.filter { usable(it) && it.id !in exclude }.distinctBy { it.id }.sortedWith(
            compareBy<ChannelRoute> { if (it.id == preferred) 0 else 1 }
                .thenBy { if (playbackVerified(it)) 0 else if (verified(it)) 1 else 2 }
                .thenBy { providerPriority(it.packageName) },
        )

    fun providerPriority(packageName: String) = when (packageName) {
        "com.samsung.android.tvplus" -> 0
        "tv.pluto.android" -> 1
        "com.sling" -> 2
        else -> 3
    }

    /**
     * Returns null for a null id or one not in the healthy set.
     */
    fun nativeFirst(nativeId: String?, healthyNativeIds: Set<String>) =
        nativeId?.takeIf { it in healthyNativeIds }

    fun launch(routes: List<ChannelRoute>, attempt: (ChannelRoute) -> RouteLaunchStatus): ChannelRouteResult {
        val attempts = mutableListOf<Pair<String, RouteLaunchStatus>>()
        // Routes are tried in the caller's order, and later routes are skipped after the first
        // LAUNCHED.
        for (route in routes.filter { usable(it) }) {
            val status = attempt(route).also { attempts += route.id to it }
            if (status == RouteLaunchStatus.LAUNCHED) return ChannelRouteResult(route, attempts)
        }
        return ChannelRouteResult(null, attempts)
    }

    /**
     * Checks run in order, so [MISSING_APP, NO_ACTIVITY] gives the device-support message.
     */
    fun failureReason(result: ChannelRouteResult): String = when {
        result.attempts.isEmpty() -> "No other verified source."
        result.attempts.all { it.second == RouteLaunchStatus.MISSING_APP } -> "Official apps are not installed."
        result.attempts.any { it.second == RouteLaunchStatus.NO_ACTIVITY } -> "This device does not support the channel link."
        else -> "An official source could not be opened."
    }
}
