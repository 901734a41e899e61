/*
 * Builds the right-hand panel of a three-panel home screen as a composable lambda that takes a
 * modifier plus flags for showing the preview box and the apps section. The apps section stacks a
 * shortcut row, a scrolling app strip and a "continue" strip that merges recent channels, the
 * current radio station and resume entries. Every focusable item goes through focus(restore,
 * lastFocus, key), so all strips share one FocusRequester and one last-focused key. The caller
 * holds both scroll states.
 */
package family.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Returns a lambda rather than drawing directly, so each layout picks its own modifier and visible
 * sections. phoneStack sets the gap to HomeRules.phoneSectionGapDp() instead of 8 dp.
 */
internal fun ThreePanelRightContent(
    phoneStack: Boolean,
    preview: (@Composable () -> Unit)?,
    appsScroll: LazyListState,
    visibleApps: List<HomeApp>,
    lastFocus: MutableState<String>,
    onApp: (HomeApp) -> Unit,
    continueScroll: LazyListState,
    recentChannels: List<Channel>,
    onRecentChannel: (Channel) -> Unit,
    currentStation: RadioStation?,
    onStation: (RadioStation) -> Unit,
    resumes: List<HomeResume>,
    onResume: (HomeResume) -> Unit,
    restore: FocusRequester,
    onShortcut: (String) -> Unit,
): @Composable (Modifier, Boolean, Boolean) -> Unit = { modifier, showPreview, showApps ->
        Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(if (phoneStack) HomeRules.phoneSectionGapDp().dp else 8.dp),
        ) {
            // On a phone stack the preview keeps 16:9, so 320 dp wide gives 180 dp tall. Otherwise
            // weight(1f) gives it whatever column height the apps section leaves. A null preview
            // leaves an empty navy box.
            if (showPreview) Box(Modifier.fillMaxWidth().then(if (phoneStack) Modifier.aspectRatio(16f / 9f) else Modifier.weight(1f)).testTag("home-preview").background(HomeNavy, RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart) { preview?.invoke() }
            if (showApps) Column(Modifier.fillMaxWidth().testTag("home-apps").background(HomeSurface, RoundedCornerShape(14.dp)).padding(8.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Each row header opens the full page behind it.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each label goes to onShortcut unchanged and becomes the focus key
                    // "shortcut:" plus the label, for example "shortcut:Biblioteca".
                    listOf("Apps", "Recientes", "Biblioteca", "Favoritos", "Streaming").forEach { name ->
                        HomeButton(name, Modifier.weight(1f).then(focus(restore, lastFocus, "shortcut:$name")), { onShortcut(name) }, compact = true)
                    }
                }
                // focusGroup groups the strip's items for directional focus moves.
                LazyRow(Modifier.fillMaxWidth().height(58.dp).focusGroup(), state = appsScroll, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The lambda turns each app's key into a focus modifier, so app focus lands in
                    // the same lastFocus as the shortcuts.
                    homeAppItems(visibleApps, onApp) { focus(restore, lastFocus, it) }
                }
                LazyRow(
                    Modifier.fillMaxWidth().height(62.dp).focusGroup(),
                    state = continueScroll,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The "tv:" prefix keeps channel keys apart from the "recent-radio:" key in
                    // this lazy row.
                    items(recentChannels, key = { "tv:${it.id}" }) { channel ->
                        ChannelItem(channel, onRecentChannel, restore, lastFocus)
                    }
                    // At most one radio item appears, placed after the channels and before the
                    // resumes.
                    currentStation?.let { station ->
                        item(key = "recent-radio:${station.id}") {
                            RecentRadioItem(station, onStation, restore, lastFocus)
                        }
                    }
                    items(resumes, key = { it.id }) { resume ->
                        ResumeItem(resume, onResume, restore, lastFocus)
                    }
                    // Placeholder when there is nothing to continue
                    if (recentChannels.isEmpty() && currentStation == null && resumes.isEmpty()) {
                        // Appears only when channels, station and resumes are all absent, and it
                        // has no explicit key.
                        item { EmptyHome("Nothing to continue yet.") }
                    }
                }
            }
        }
}
