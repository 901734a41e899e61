/*
 * Draws one fixed-size video card for the media item at a given index, using the list and server
 * credentials the whole strip shares. For each call it keeps a focus flag and a bitmap slot, and
 * launches a thumbnail load keyed on item id, server and token. The card then shows the poster
 * once loaded, a duration badge and a bottom title bar. Clicking hands the item to onPlay through
 * PlayItemAction.
 */
package family.tv.jellyfin

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One instance serves every card in the strip, and the index passed to invoke picks which item a
 * single call draws.
 */
private class MediaStripItem(
    private val items: List<JellyfinMedia>,
    private val server: String,
    private val token: String,
    private val onPlay: (JellyfinMedia) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items.size, or List.get throws IndexOutOfBoundsException.
        val item = items[index]
        // Set by focus events on the card, and read only to pick the border colour.
        val itemFocused = remember { mutableStateOf(false) }
        // Keyed on item.id so a different item in this slot starts with no bitmap instead of
        // showing the previous poster.
        val bitmap = remember(item.id) { mutableStateOf<Bitmap?>(null) }
        // Compose cancels the running load and starts a new one whenever the item id, server or
        // token changes, and the loader is handed the bitmap state to fill.
        LaunchedEffect(item.id, server, token) {
            refreshStripThumb(server, token, item, bitmap)
        }
        val shape = RoundedCornerShape(8.dp)
        // The 206 by 116 dp card is about 16:9, since 206 / 116 ≈ 1.78. Clipping comes before
        // background and border so the fill and poster stay inside the rounded corners. hasFocus
        // also counts a focused child, so the border stays lit while focus is anywhere inside the
        // card.
        Box(
            modifier = Modifier
                .width(206.dp)
                .height(116.dp)
                .clip(shape)
                .background(Color(0xFF080D16))
                .border(
                    1.dp,
                    if (itemFocused.value) Color(0xFF3EE0E0) else Color(0xFF1C2430),
                    shape,
                )
                .testTag("jellyfin-video-${item.id}")
                .onFocusChanged { itemFocused.value = it.isFocused || it.hasFocus }
                .clickable(onClick = PlayItemAction(onPlay, item)),
        ) {
            // Nothing is drawn until a bitmap arrives, so the dark background acts as a
            // placeholder. Crop fills the card, and a vertical bias of -0.15 moves the visible
            // window slightly above centre.
            bitmap.value?.let { poster ->
                Image(
                    bitmap = poster.asImageBitmap(),
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    alignment = BiasAlignment(0f, -0.15f),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The badge appears only for positive durations, so zero or negative values show none.
            if (item.durationMs > 0) {
                // The padding before the background sets a 4 dp margin from the corner, and the
                // padding after it insets the text within the dark pill.
                Text(
                    text = clock(item.durationMs),
                    color = Color.White,
                    fontSize = 10.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(Color(0xCC05080E), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
            // The gradient runs from transparent to nearly opaque dark, keeping white text
            // readable over any poster.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE605080E))))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            ) {
                // Long titles are cut to one line and end with an ellipsis.
                Text(
                    text = item.title,
                    color = Color.White,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
