package family.tv.jellyfin

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import family.tv.musicvision.ContinueItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One video in the side list: poster, duration, title, saved progress; cyan while playing or focused. */
@Composable
internal fun CloudSideCard(
    item: JellyfinMedia,
    server: String,
    token: String,
    saved: ContinueItem?,
    playing: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember(item.id) { mutableStateOf(false) }
    var poster by remember(item.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(item.id, server, token) {
        if (server.isBlank() || token.isBlank()) return@LaunchedEffect
        poster = withContext(Dispatchers.IO) { loadCloudSideThumb(server, item, JellyfinLog.authorization(token, "family-tv")) }
    }
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.fillMaxWidth().height(112.dp).clip(shape).background(Color(0xFF080D16))
            .border(1.dp, if (focused || playing) Color(0xFF3EE0E0) else Color(0xFF1C2430), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .testTag("jellyfin-side-${item.id}"),
    ) {
        poster?.let {
            Image(it.asImageBitmap(), item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (item.durationMs > 0) {
            Text(
                clock(item.durationMs), color = Color.White, fontSize = 10.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                    .background(Color(0xCC05080E), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE605080E))))
                .padding(horizontal = 6.dp, vertical = 4.dp),
        ) {
            Text(item.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (saved != null && saved.durationMs > 0) {
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0xFF243044))) {
                    Box(Modifier.fillMaxWidth(saved.positionMs.toFloat() / saved.durationMs).fillMaxHeight().background(Color(0xFF3EE0E0)))
                }
            }
        }
    }
}
