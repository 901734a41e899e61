/*
 * Shows the settings panel for automatic Brave unmute. In television UI mode it shows the
 * disclosure text, an On/Off switch, the accessibility-permission status and two buttons; in any
 * other mode it shows only a short notice. The switch and status values are read from
 * BraveAudioStore into Compose state and read again on every ON_RESUME, so changes made in system
 * settings appear on return. Turning the switch on writes nothing until the dialog's confirm
 * button calls BraveAudioStore.accept; turning it off or pressing Stop now writes false at once.
 */
package family.tv.brave

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The panel and the confirmation dialog both show this text, so the user reads the same wording
 * before accepting.
 */
private const val DISCLOSURE_TV =
    "Family TV may watch only the Brave window while it opens a video clip you chose in " +
        "MusicVision. It looks for the player and the TAP TO UNMUTE prompt and sends one tap " +
        "inside that player. It does not inspect other apps, read passwords or forms, or change " +
        "Shields or the default browser. It is not an accessibility tool. Android will ask for " +
        "the accessibility permission. A sideloaded app may also ask to Allow restricted " +
        "settings. You can stop it here at any time."

/**
 * Shown only outside television mode, where no switch or BraveAudioStore call is made.
 */
private const val DISCLOSURE_MOBILE =
    "Automatic Brave unmute is designed for Android TV with a remote. On phones and tablets, open " +
        "the video in Brave and unmute in the browser if needed. Family TV does not request " +
        "Accessibility on mobile for this feature."

@Composable
fun BraveAudioSettings() {
    val context = LocalContext.current
    // Keyed on context, so the UI-mode lookup runs again only when the context changes and the
    // branch below stays the same across recompositions.
    val televisionFeature = remember(context) { isTelevision(context) }
    if (!televisionFeature) {
        MobileBraveAudioNotice()
        return
    }
    // The switch shows On only when both the enabled flag and consent are stored; enabled with no
    // consent shows Off.
    var enabled by remember { mutableStateOf(BraveAudioStore.enabled(context) && BraveAudioStore.consented(context)) }
    var serviceEnabled by remember { mutableStateOf(BraveAudioStore.serviceEnabled(context)) }
    var showDisclosure by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer moves to a new owner and is removed when the
    // panel leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The user comes back here after the settings screen that both buttons open, so a
                // permission granted or revoked there is picked up.
                enabled = BraveAudioStore.enabled(context) && BraveAudioStore.consented(context)
                serviceEnabled = BraveAudioStore.serviceEnabled(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("brave-audio-settings"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Settings", color = Color.White, fontSize = 16.sp)
        Text("Brave — Automatic sound activation", color = Color.White, fontSize = 15.sp)
        Text(DISCLOSURE_TV, color = Color(0xFF9BB0C3), fontSize = 12.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(if (enabled) "On" else "Off", color = Color.White, fontSize = 13.sp)
            Switch(
                checked = enabled,
                onCheckedChange = {
                    if (it) showDisclosure = true else {
                        BraveAudioStore.setEnabled(context, false)
                        enabled = false
                        // Read again from the store rather than assumed false.
                        serviceEnabled = BraveAudioStore.serviceEnabled(context)
                    }
                },
                modifier = Modifier.testTag("brave-audio-switch")
            )
        }
        Text(
            if (serviceEnabled) "Accessibility permission: granted" else
                "Accessibility permission: not granted",
            modifier = Modifier.testTag("brave-audio-permission"),
            color = Color(0xFF9BB0C3),
            fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            BraveButton(
                label = "Open accessibility settings",
                modifier = Modifier.testTag("brave-audio-system")
            ) {
                // runCatching drops any failure to start the settings activity and leaves the
                // panel as it was.
                runCatching { context.startActivity(BraveAudioStore.accessibilitySettings()) }
            }
            BraveButton(
                label = "Stop now",
                modifier = Modifier.testTag("brave-audio-stop")
            ) {
                // Unlike the switch-off path, this sets serviceEnabled to false locally without
                // asking the store; the next ON_RESUME reads the real value.
                BraveAudioStore.setEnabled(context, false)
                enabled = false
                serviceEnabled = false
            }
        }
    }
    if (showDisclosure) {
        // Confirm runs in this order: store acceptance, show On, close the dialog, then open
        // accessibility settings. Cancel or dismiss only closes the dialog and stores nothing.
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        BraveAudioStore.accept(context)
                        enabled = true
                        showDisclosure = false
                        runCatching { context.startActivity(BraveAudioStore.accessibilitySettings()) }
                    },
                    modifier = Modifier.testTag("brave-audio-accept")
                ) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDisclosure = false },
                    modifier = Modifier.testTag("brave-audio-cancel")
                ) { Text("Cancel") }
            },
            title = { Text("Brave — Automatic sound activation") },
            text = { Text(DISCLOSURE_TV) }
        )
    }
}

/**
 * Static notice with no state or store access, used when isTelevision returns false.
 */
@Composable
private fun MobileBraveAudioNotice() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("brave-audio-settings-mobile"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Settings", color = Color.White, fontSize = 16.sp)
        Text("Brave — Phone and tablet", color = Color.White, fontSize = 15.sp)
        Text(DISCLOSURE_MOBILE, color = Color(0xFF9BB0C3), fontSize = 12.sp)
    }
}

private fun isTelevision(context: Context): Boolean {
    // The safe cast yields null if the service is missing or of another type; null then compares
    // unequal, so the mobile notice is shown.
    val mode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return mode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Appends a 1 dp rounded border to the caller's modifier, keeping the caller's test tag.
 */
@Composable
private fun BraveButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = modifier.border(
            1.dp, Color(0xFF5C6B86), RoundedCornerShape(8.dp)
        )
    ) {
        Text(label, color = Color(0xFF8FD3FF), fontSize = 12.sp)
    }
}
