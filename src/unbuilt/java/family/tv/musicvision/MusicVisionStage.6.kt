package family.tv.musicvision

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.RadioStore
import family.tv.Store
import family.tv.StationLogoMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun CinematicHero(visual: NowPlayingVisual, stationId: String, stageContent: (@Composable () -> Unit)? = null, modifier: Modifier = Modifier) {
  val context = LocalContext.current
  val key = visual.songKey
  // Keyed on the song, so a new song starts with no bitmap instead of the old art.
  var bitmap by remember(key) { mutableStateOf<ImageBitmap?>(null) }
  val favorites = remember(stationId) {
    val store = RadioStore(Store(context).prefs)
    // Blank id takes the last played station; otherwise the last station counts only if its id
    // matches, else the first favorite with that id, else null.
    if (stationId.isBlank()) store.last() else store.last()?.takeIf { it.id == stationId } ?: store.favorites().firstOrNull { it.id == stationId }
  }
  val stationName = visual.station.ifBlank { favorites?.name.orEmpty() }
  LaunchedEffect(key, visual.imageUrl) {
    // Clears the previous song's art before loading, so the note placeholder shows while loading
    // or when the URL is blank.
    bitmap = null
    val imageUrl = visual.imageUrl
    if (imageUrl.isBlank()) return@LaunchedEffect
    val loaded = withContext(Dispatchers.IO) { loadCinematicBitmap(context, imageUrl) }
    bitmap = loaded
  }
  // A song counts as identified only when artist and title are both set and the title is not a
  // placeholder containing "identif" in any case.
  val identified = visual.artist.isNotBlank() && visual.title.isNotBlank() && visual.title != "Waiting for song identification" && !visual.title.contains("identif", true)
  // Local copy so the delegated state can be smart-cast to non-null below.
  val heroBitmap = bitmap
  Box(
    modifier
      .background(Color(0xFF05080E))
      .testTag("musicvision-now"),
    contentAlignment = Alignment.TopStart,
  ) {
    when {
      stageContent != null -> stageContent()
      heroBitmap != null -> Image(heroBitmap, if (visual.artist.isBlank()) stationName else visual.artist, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
      else -> Text("♪", Modifier.align(Alignment.Center).testTag("musicvision-note"), color = Color.White, fontSize = 42.sp)
    }
    // Custom stage content replaces the artwork and also hides this caption bar.
    if (stageContent == null) Row(
      Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .background(Color(0xCC05080E))
        .padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        if (identified) {
          Text(visual.artist, Modifier.fillMaxWidth().testTag("musicvision-artist"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Text(visual.title, Modifier.fillMaxWidth().testTag("musicvision-title"), color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Without an identified song the station name becomes the headline, in large bold white
        // text.
        if (stationName.isNotBlank()) Text(stationName, Modifier.fillMaxWidth().testTag("musicvision-station"), color = if (identified) Color(0xFFD7E2EA) else Color.White, fontSize = if (identified) 13.sp else 22.sp, fontWeight = if (identified) FontWeight.Normal else FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (identified && visual.status.isNotBlank() && !technicalLine(visual.status)) Text(visual.status, Modifier.fillMaxWidth().testTag("musicvision-status"), color = Color(0xFF9BB0C3), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (visual.album.isNotBlank() && !technicalLine(visual.album)) Text(visual.album, Modifier.testTag("musicvision-album"), color = Color(0xFFC5D4E4), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
      // When no station id is given, the stored station's id is used for the logo.
      StationLogoMark(stationId.ifBlank { favorites?.id.orEmpty() }, favorites?.logo.orEmpty(), stationName, Modifier.size(64.dp).testTag("cinematic-station-logo"), favorites?.country.orEmpty(), favorites?.url.orEmpty())
    }
  }
}
