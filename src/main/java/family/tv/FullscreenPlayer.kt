/*
 * Shows a media3 Player full screen with an optional control overlay, and reports touches and keys
 * through callbacks instead of changing playback itself. Whenever the overlay flag changes, focus
 * moves between the root box and the first overlay button. A transparent layer over the video
 * turns single-finger drags into zap steps and short taps into onReveal. Both that layer and the
 * overlay wrap each press in onInteraction(true) and onInteraction(false).
 */
package family.tv

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.androidKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs

/** Full-screen video with a tap-to-show control overlay; vertical swipes zap between channels. */
@Composable
fun FullscreenPlayer(
    player: Player?,
    title: String,
    overlay: Boolean,
    badge: String?,
    subtitle: String?,
    ccLabel: String,
    playing: Boolean,
    channelMode: Boolean,
    onReveal: () -> Unit,
    onInteraction: (Boolean) -> Unit,
    onZap: (Int) -> Unit,
    onGuide: () -> Unit,
    onCc: () -> Unit,
    onAudio: () -> Unit,
    onPlay: () -> Unit,
    onRetry: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
) {
    val focus = remember { FocusRequester() }
    val firstControl = remember { FocusRequester() }
    val density = LocalDensity.current
    // Distance in pixels that a drag must pass before it counts as a swipe; 48dp at density 2.0
    // gives 96px.
    val swipePx = with(density) { 48.dp.toPx() }
    // Runs again on every overlay toggle; the overlay column is composed in the same pass, so
    // firstControl is attached before the effect asks for focus.
    LaunchedEffect(overlay) {
        if (overlay) firstControl.requestFocus() else focus.requestFocus()
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent { onKey(it.androidKeyEvent) }
            .focusable(),
    ) {
        // The update lambda runs on recomposition and attaches whatever player is passed,
        // including null; onRelease detaches it when the view leaves composition.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    // The built-in controller is turned off because the Compose overlay below
                    // provides the controls.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    contentDescription = "Fullscreen video with captions"
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = player },
            onRelease = { it.player = null },
        )
        // Declared after the video, so it is drawn on top and gets touches before the PlayerView
        // does.
        Box(
            Modifier
                .fillMaxSize()
                .semantics {
                    contentDescription = "TV video: tap for controls, swipe up for next channel, down for previous"
                }
                .pointerInput(swipePx) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        onInteraction(true)
                        var finalDx = 0f
                        var finalDy = 0f
                        var tracking = true
                        while (tracking) {
                            val event = awaitPointerEvent()
                            // Only the first pointer is followed; other fingers are used just to
                            // detect multi-touch.
                            val change = event.changes.firstOrNull { it.id == down.id }
                            val activePointers = event.changes.count { it.pressed }
                            // Breaking here leaves tracking true, so a second finger or a lost
                            // pointer cancels the gesture with no zap and no reveal.
                            if (change == null || activePointers > 1) break
                            val dx = change.position.x - down.position.x
                            val dy = change.position.y - down.position.y
                            finalDx = dx
                            finalDy = dy
                            // Consumes the move only when it is clearly vertical, for example dy =
                            // 120 and dx = 30 with a threshold of 96.
                            if (abs(dy) > swipePx && abs(dy) > abs(dx)) change.consume()
                            if (!change.pressed) tracking = false
                        }
                        onInteraction(false)
                        // Reached only through the break above, because a normal finger lift sets
                        // tracking to false.
                        if (tracking) return@awaitEachGesture
                        // Any nonzero result is passed to onZap as the step.
                        val swipe = ViewingRules.swipe(finalDx, finalDy, swipePx)
                        when {
                            swipe != 0 -> onZap(swipe)
                            // A tap moved dx = 10, dy = 20 at a 96px threshold reveals the
                            // overlay; a drag that passed the threshold on either axis but gave a
                            // swipe of 0 does nothing.
                            abs(finalDx) < swipePx && abs(finalDy) < swipePx -> onReveal()
                        }
                    }
                },
        )
        badge?.let { b ->
            Text(
                b,
                Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(24.dp)
                    .background(Color.Black.copy(alpha = 0.7f)).padding(12.dp),
                color = Color.White,
                fontSize = 23.sp,
            )
        }
        if (overlay) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.78f))
                    .safeDrawingPadding()
                    .padding(16.dp)
                    // Reports an interaction for as long as any pointer is pressed on the controls.
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // Watching the Initial pass without requiring an unconsumed down lets
                            // this handler see presses before the buttons handle them, and since
                            // it consumes nothing the buttons still get their clicks.
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            onInteraction(true)
                            // Polls until no pointer in the event is still pressed, so a press
                            // that spans several buttons counts as one interaction.
                            do {
                                val active = awaitPointerEvent(pass = PointerEventPass.Initial)
                                    .changes.any { it.pressed }
                            } while (active)
                            onInteraction(false)
                        }
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = Color.White, fontSize = 21.sp, maxLines = 1)
                if (subtitle != null) {
                    Text(subtitle, color = Color(0xFFFFCC80))
                }
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first slot always carries firstControl, so the focus request in the
                    // effect has a target in both modes; outside channel mode Guide appears both
                    // here and below.
                    val firstLabel = if (channelMode) "CH−" else "Guide"
                    OverlayButton(firstLabel, Modifier.focusRequester(firstControl)) { if (channelMode) onZap(-1) else onGuide() }
                    if (channelMode) OverlayButton("CH+") { onZap(1) }
                    OverlayButton(if (playing) "Pause" else "Play") { onPlay() }
                    OverlayButton("Guide") { onGuide() }
                    OverlayButton(ccLabel) { onCc() }
                    OverlayButton("Audio") { onAudio() }
                    // Retry, and Next Channel in channel mode, are shown only while a subtitle is
                    // present.
                    if (subtitle != null) {
                        OverlayButton("Retry") { onRetry() }
                        if (channelMode) OverlayButton("Next Channel") { onZap(1) }
                    }
                }
            }
        }
    }
}

/**
 * Outlined button that stores its own focus state so that D-pad focus shows a visible border and
 * fill.
 */
@Composable
private fun OverlayButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.padding(4.dp).heightIn(min = 48.dp).onFocusChanged { focused = it.isFocused }
            .border(if (focused) 3.dp else 0.dp, if (focused) Color(0xFF70E0C4) else Color.Transparent),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (focused) Color(0xFF254D50) else Color.Transparent,
            contentColor = Color.White,
        ),
    ) { Text(label, fontSize = 16.sp) }
}
