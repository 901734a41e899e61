package family.tv

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    private var previous: Channel? = null
    private lateinit var store: Store
    private fun handleRemote(event: KeyEvent): Boolean {
        // Back in fullscreen is consumed on both down and up so the system never sees the press,
        // but back() runs only once, on the up event.
        if (viewer.fullscreen && !captionDialog && !audioDialog && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) back()
            return true
        }
        if (viewer.fullscreen && !captionDialog && !audioDialog) {
            // Every key event, down or up, refreshes the viewer's activity timestamp before any
            // key is mapped.
            viewer = viewer.touch(SystemClock.uptimeMillis(), event.action == KeyEvent.ACTION_DOWN)
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Map D-pad and channel keys to a zap direction; other keys get an empty direction.
                val direction = when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> "UP"
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> "DOWN"
                    else -> ""
                }
                // A zero result means no zap. A held key is reported through repeatCount, so
                // auto-repeat is handled by zapKey, not here.
                val key = ViewingRules.zapKey(direction, true, viewer.overlay, false, event.repeatCount > 0)
                if (key != 0) {
                    step(key)
                    return true
                }
                // Vertical keys are consumed while the overlay is hidden.
                if (direction.isNotEmpty() && !viewer.overlay) return true
                // With the overlay already shown, center falls through to the check below, which
                // returns false while fullscreen.
                if (event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER) && !viewer.overlay) {
                    viewer = viewer.show(SystemClock.uptimeMillis())
                    return true
                }
            }
        }
        // Browsing shortcuts apply only to key-down on the live or radio page, with no guide,
        // fullscreen view or schedule open.
        if (event.action != KeyEvent.ACTION_DOWN || page !in listOf("live", "radio") || guide || viewer.fullscreen || scheduleFor != null) return false
        // While a notice is shown, keys go to default handling.
        if (notice != null) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { step(1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { step(-1); return true }
            // The key is consumed even when no previous channel exists.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { previous?.let { tune(it) }; return true }
            // Toggling the favorites filter also opens the guide so the new list is visible.
            KeyEvent.KEYCODE_BOOKMARK -> { onlyFavorites = !onlyFavorites; guide = true; return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { guide = true; return true }
        }
        return false
    }

    fun openYouTubeInBrave() {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/"))
        i.setPackage("com.brave.browser")
        i.addCategory(Intent.CATEGORY_BROWSABLE)
        // startActivity throws when the package is absent or cannot handle the URL; that failure
        // becomes a notice.
        val ok = runCatching { startActivity(i) }.isSuccess
        if (!ok) notice = "Brave Browser is required for YouTube. Install Brave from the official store. Android TV compatibility may vary."
    }

    private fun openGoogleTvSearch(query: String): String {
        val globalSearch = runCatching {
            getSystemService(SearchManager::class.java)?.globalSearchActivity
        }.getOrNull()
        val search = GoogleTvSearch.intent(query, globalSearch)
            ?: return "No match in Family TV. Google TV did not accept an external search."
        // Every failure path returns the same message, so callers cannot tell which step failed.
        if (search.resolveActivity(packageManager) == null) return "No match in Family TV. Google TV did not accept an external search."
        return if (runCatching { startActivity(search) }.isSuccess) "No match in Family TV. Opened Google TV search."
        else "No match in Family TV. Google TV did not accept an external search."
    }

    private fun openFamilyMix() {
        if (!FamilyMix.allowed("https://open.spotify.com/playlist/0FamilyMixExample000000")) return
        // getPackageInfo throws for packages that are not installed, so only installed ones
        // remain.
        val installed = FamilyMix.packages.filter {
            runCatching { packageManager.getPackageInfo(it, 0) }.isSuccess
        }
        external("https://open.spotify.com/playlist/0FamilyMixExample000000", FamilyMix.target(installed))
    }

    // Falls back to any handler when the preferred package can't open the URL.
    fun external(url: String, pkg: String? = null) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (pkg != null) i.setPackage(pkg)
        val ok = runCatching { startActivity(i) }.isSuccess
        // The retry passes no package, so recursion stops after one level.
        if (!ok) if (pkg != null) external(url) else notice = "No compatible app/browser installed."
    }

    fun launchPackage(pkg: String) {
        // TV-only apps may expose only a leanback launch intent.
        val i = packageManager.getLaunchIntentForPackage(pkg) ?: packageManager.getLeanbackLaunchIntentForPackage(pkg)
        if (i != null) startActivity(i) else notice = "App not installed. Install it from your device’s official store."
    }

    fun chooseLanguage(value: String) {
        setLanguage(value)
        store.prefs.edit().putString("language", value).apply()
    }

    @Composable fun Action(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
        var focused by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = onClick,
            modifier = modifier
                .padding(2.dp)
                .heightIn(min = 42.dp)
                .onFocusChanged { focused = it.isFocused },
            border = BorderStroke(
                if (focused) 3.dp else 1.dp,
                if (focused) Mint else Color(0xFF39516B)
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (focused) Color(0xFF254C50) else Panel,
                contentColor = Color.White
            ),
            content = {
                Text(
                    label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        )
    }
}
