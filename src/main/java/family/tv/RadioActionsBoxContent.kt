/*
 * Lays out three purple compact buttons (full radio, Family Mix and MusicVision), either side by
 * side in one row or stacked in a column, as HomeRules.radioActionsInOneRow decides for the
 * available width. The class is invoked with a BoxWithConstraintsScope, which supplies that width.
 * Each button gets its click lambda, a test tag and a focus modifier built from restore, lastFocus
 * and a fixed key for that button. The full-radio button also carries radioAccess, so other code
 * can move focus straight to it.
 */
package family.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class RadioActionsBoxContent(
    private val radioAccess: FocusRequester,
    private val onRadio: () -> Unit,
    private val onFamilyMix: () -> Unit,
    private val onMusicVision: () -> Unit,
    private val restore: FocusRequester,
    private val lastFocus: MutableState<String>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // maxWidth is in dp, and its Float value is truncated: 599.9dp becomes 599, and an
        // unbounded (infinite) width becomes Int.MAX_VALUE.
        val width = boxWithConstraintsScope.maxWidth.value.toInt()
        // Both branches use the same test tags and focus keys, so tests and focus restoring find
        // the same buttons whichever layout is chosen.
        if (HomeRules.radioActionsInOneRow(width)) {
            Row(
                modifier = Modifier.fillMaxWidth().testTag("home-radio-actions"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights 1.0, 1.4 and 1.0 share the row width left after the two 4dp gaps. At
                // 340dp wide, 332dp remain, so Family Mix gets about 137dp and each other button
                // about 98dp.
                HomeButton(
                    text = androidx.compose.ui.res.stringResource(R.string.home_full_radio),
                    modifier =
                        Modifier.weight(1.0f)
                            .focusRequester(radioAccess)
                            .testTag("home-radio-full")
                            .then(focus(restore, lastFocus, "radio-full")),
                    onClick = onRadio,
                    color = HomePurple,
                    compact = true,
                )
                HomeButton(
                    text = "Family Mix — Spotify",
                    modifier =
                        Modifier.weight(1.4f)
                            .testTag("home-family-mix")
                            .then(focus(restore, lastFocus, "family-mix")),
                    onClick = onFamilyMix,
                    color = HomePurple,
                    compact = true,
                )
                HomeButton(
                    text = "MusicVision",
                    modifier =
                        Modifier.weight(1.0f)
                            .testTag("home-musicvision")
                            .then(focus(restore, lastFocus, "musicvision")),
                    onClick = onMusicVision,
                    color = HomePurple,
                    compact = true,
                )
            }
        } else {
            // In the stacked layout each button fills the full width, and the gaps shrink to 2dp.
            Column(
                modifier = Modifier.fillMaxWidth().testTag("home-radio-actions"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // radioAccess sits only on the full-radio button in either layout, so a channel-up
                // press in RadioKeyHandler always lands on that button.
                HomeButton(
                    text = androidx.compose.ui.res.stringResource(R.string.home_full_radio),
                    modifier =
                        Modifier.fillMaxWidth()
                            .focusRequester(radioAccess)
                            .testTag("home-radio-full")
                            .then(focus(restore, lastFocus, "radio-full")),
                    onClick = onRadio,
                    color = HomePurple,
                    compact = true,
                )
                HomeButton(
                    text = "Family Mix — Spotify",
                    modifier =
                        Modifier.fillMaxWidth()
                            .testTag("home-family-mix")
                            .then(focus(restore, lastFocus, "family-mix")),
                    onClick = onFamilyMix,
                    color = HomePurple,
                    compact = true,
                )
                HomeButton(
                    text = "MusicVision",
                    modifier =
                        Modifier.fillMaxWidth()
                            .testTag("home-musicvision")
                            .then(focus(restore, lastFocus, "musicvision")),
                    onClick = onMusicVision,
                    color = HomePurple,
                    compact = true,
                )
            }
        }
    }
}
