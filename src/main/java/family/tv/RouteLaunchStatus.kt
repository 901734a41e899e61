/*
 * Enumerates four launch outcomes: success, missing app, no activity, or failure.
 */
package family.tv

enum class RouteLaunchStatus {
    LAUNCHED,
    MISSING_APP,
    NO_ACTIVITY,
    LAUNCH_FAILED,
}
