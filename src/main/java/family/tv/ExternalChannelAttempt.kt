/*
 * Wraps an ExternalChannelLauncher as a function from route to launch status, returning attempt's
 * result unchanged.
 */
package family.tv

class ExternalChannelAttempt(private val launcher: ExternalChannelLauncher) : (ChannelRoute) -> RouteLaunchStatus {
    override fun invoke(route: ChannelRoute): RouteLaunchStatus = launcher.attempt(route)
}
