package family.tv.musicvision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.jellyfin.JellyfinLog
import family.tv.jellyfin.clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun ContinueCard(item: ContinueItem, server: String, token: String, onClick: () -> Unit) {
    // Keyed on item.id so focus and thumbnail reset when this card slot shows a different item.
    var focused by remember(item.id) { mutableStateOf(false) }
    var thumb by remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
    // Sin servidor o token, la tarjeta se queda sin miniatura.
    LaunchedEffect(item.id, server, token) {
        if (server.isBlank() || token.isBlank()) return@LaunchedEffect
        val authorization = JellyfinLog.authorization(token, "family-tv")
        // The thumbnail is fetched off the main thread; a null result leaves the card on its dark
        // background without an image.
        val bitmap = withContext(Dispatchers.IO) {
            loadThumbnail(server, item, authorization)
        }
        thumb = bitmap?.asImageBitmap()
    }
    // Bar fraction is kept within 2%–98%, so a started item always shows a sliver and never a full
    // bar. Example: 1000 of 100000 ms gives 0.01, drawn as 0.02.
    val progress = (item.positionMs.toFloat() / item.durationMs.toFloat()).coerceIn(0.02f, 0.98f)
    val shape = RoundedCornerShape(8.dp)
    // clip comes before background so the fill follows the rounded corners. onFocusChanged sits
    // before clickable so it sees the focus that clickable takes.
    Box(
        modifier = Modifier
            .width(200.dp)
            .height(112.dp)
            .clip(shape)
            .background(Color(0xFF080D16))
            .border(1.dp, if (focused) Color(0xFF3EE0E0) else Color(0xFF1C2430), shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Continuar ${item.title}" }
            .testTag("musicvision-continue-${item.id}")
    ) {
        // Recorte ligeramente por encima del centro de la imagen.
        thumb?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                alignment = BiasAlignment(0f, -0.15f),
                modifier = Modifier.fillMaxSize()
            )
        }
        // The outer padding offsets the badge from the corner; the inner padding spaces the text
        // inside its pill.
        Text(
            clock(item.durationMs),
            color = Color.White,
            fontSize = 10.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .background(Color(0xCC05080E), RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp)
        )
        // The dark gradient keeps the white text readable over bright thumbnails.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE605080E))))
                .padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            Text(item.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0xFF243044))) {
                // Fills the progress fraction of the 3 dp track; 0.25 covers a quarter of its
                // width.
                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(Color(0xFF3EE0E0)))
            }
            Text(clock(item.positionMs) + " / " + clock(item.durationMs), color = Color(0xFFD7E2EA), fontSize = 10.sp, maxLines = 1)
        }
    }
}
