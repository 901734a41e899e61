/*
 * Opens a channel route in another app with a VIEW intent bound to the route's URL and package.
 * attempt first checks the route, then that the package is installed, then that an activity
 * resolves, and only then starts the activity. Each failure maps to its own RouteLaunchStatus.
 */
package family.tv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class ExternalChannelLauncher(private val context: Context) {
    fun intent(route: ChannelRoute): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(route.url)).setPackage(route.packageName)

    fun attempt(route: ChannelRoute): RouteLaunchStatus {
        if (!ChannelRouteRules.usable(route)) return RouteLaunchStatus.NO_ACTIVITY
        return try {
            // This call is used only for its NameNotFoundException, which reports MISSING_APP.
            context.packageManager.getPackageInfo(route.packageName, 0)
            val request = intent(route)
            if (request.resolveActivity(context.packageManager) == null) return RouteLaunchStatus.NO_ACTIVITY
            context.startActivity(request)
            RouteLaunchStatus.LAUNCHED
        } catch (e: PackageManager.NameNotFoundException) {
            RouteLaunchStatus.MISSING_APP
        } catch (e: ActivityNotFoundException) {
            RouteLaunchStatus.NO_ACTIVITY
        } catch (e: SecurityException) {
            RouteLaunchStatus.LAUNCH_FAILED
        }
    }
}
