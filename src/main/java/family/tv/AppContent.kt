/*
 * Composable wrapper that renders the activity's App composable and nothing else.
 */
package family.tv

import androidx.compose.runtime.Composable

@Composable
private fun AppContent(activity: MainActivity) {
    activity.App()
}
