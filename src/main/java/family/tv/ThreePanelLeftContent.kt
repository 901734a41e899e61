/*
 * Builds a column of channel controls: a full-guide button, an optional pair of source buttons
 * when an external selection is present, and a channel list whose rows show number, name, current
 * programme title or a fallback detail, a logo and a favorite toggle. All state comes from the
 * caller, and clicks go back through callbacks. Each focusable element passes its own string key,
 * with restoreFocus and lastFocus, to focus. mobileContinuous picks either a short inline column
 * or a lazily scrolled list.
 */
package family.tv

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

/**
 * The ColumnScope receiver is what lets the lazy list use weight to claim the column's remaining
 * height.
 */
@Composable
internal fun ColumnScope.ThreePanelLeftContent(
    tvEntry: FocusRequester,
    onTv: () -> Unit,
    externalSelection: String?,
    mobileContinuous: Boolean,
    tvScroll: LazyListState,
    tv: List<Channel>,
    programs: List<Program>,
    epgBindings: Map<String, String>,
    now: Instant,
    number: (Channel) -> Int,
    lastFocus: MutableState<String>,
    onChannel: (Channel) -> Unit,
    selectedId: String?,
    channelDetail: (Channel) -> String,
    favorites: Set<String>,
    onFavorite: (Channel) -> Unit,
    restoreFocus: FocusRequester,
    onSources: () -> Unit,
    onAnotherSource: () -> Unit,
) {
    // tvEntry is attached to this first button, so a caller holding that requester can move focus
    // into the column here.
    HomeButton(
        stringResource(R.string.home_full_guide),
        Modifier.fillMaxWidth().focusRequester(tvEntry).then(focus(restoreFocus, lastFocus, "tv-full")),
        onTv,
    )
    // A null selection hides the caption and both source buttons. Otherwise the caption shows the
    // selection followed by a fixed suffix.
    if (externalSelection != null) {
        Text(
            text = "$externalSelection / Playback in the official app",
            color = HomeMuted,
            fontSize = 11.sp,
            maxLines = 2,
        )
        // Both buttons have weight 1f, so they split the row's width equally.
        Row {
            HomeButton(
                "Sources",
                Modifier.weight(1f).then(focus(restoreFocus, lastFocus, "tv-sources")),
                onSources,
            )
            HomeButton(
                "Another source",
                Modifier.weight(1f).then(focus(restoreFocus, lastFocus, "tv-another")),
                onAnotherSource,
            )
        }
    }
    if (mobileContinuous) {
        // Continuous phone layout lists only the first channels inline instead of a scrolling list.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (tv.isEmpty()) {
                EmptyHome("No channels in this selection.")
            }
            // Lists with eight or fewer channels are shown in full. With twenty channels, only the
            // first eight appear here.
            tv.take(8).forEach { channel ->
                val program = EpgGuide.current(programs, EpgGuide.lookupId(channel.id, channel.epgId, epgBindings), now)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row is marked selected only when its id equals selectedId. A null
                    // selectedId marks no row.
                    HomeButton(
                        "${number(channel)}  ${channel.name}",
                        Modifier.weight(1f).then(focus(restoreFocus, lastFocus, "tv:${channel.id}")),
                        { onChannel(channel) },
                        channel.id == selectedId,
                        program?.title ?: channelDetail(channel),
                        trailing = { ChannelLogo(channel) },
                    )
                    // The glyph depends on whether the id is in favorites. The semantics label
                    // gives screen readers a name for this 36dp button.
                    HomeBareAction(
                        if (channel.id in favorites) "\u2605" else "\u2606",
                        Modifier
                            .width(36.dp)
                            .then(focus(restoreFocus, lastFocus, "tv-fav:${channel.id}"))
                            .semantics { contentDescription = "Favorite ${channel.name}" },
                        { onFavorite(channel) },
                        HomeCyan,
                    )
                }
            }
        }
    } else {
        // focusGroup groups the rows as one unit for focus traversal, and tvScroll keeps the
        // scroll position owned by the caller.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .focusGroup(),
            state = tvScroll,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The empty message is added as a list item so it sits inside the scrolled area.
            if (tv.isEmpty()) {
                item {
                    EmptyHome("No channels in this selection.")
                }
            }
            // Keying by id lets items keep their state across list changes. Compose rejects
            // duplicate keys, so ids in tv must be unique.
            items(tv, key = { it.id }) { channel ->
                val program = EpgGuide.current(programs, EpgGuide.lookupId(channel.id, channel.epgId, epgBindings), now)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This row matches the inline branch, so changes to one need to be made in the
                    // other too.
                    HomeButton(
                        "${number(channel)}  ${channel.name}",
                        Modifier.weight(1f).then(focus(restoreFocus, lastFocus, "tv:${channel.id}")),
                        { onChannel(channel) },
                        channel.id == selectedId,
                        program?.title ?: channelDetail(channel),
                        trailing = { ChannelLogo(channel) },
                    )
                    HomeBareAction(
                        if (channel.id in favorites) "\u2605" else "\u2606",
                        Modifier
                            .width(36.dp)
                            .then(focus(restoreFocus, lastFocus, "tv-fav:${channel.id}"))
                            .semantics { contentDescription = "Favorite ${channel.name}" },
                        { onFavorite(channel) },
                        HomeCyan,
                    )
                }
            }
        }
    }
}
