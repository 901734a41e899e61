/*
 * Draws the trailing row of a lazy list. It shows a loading label while loading is true, and
 * otherwise a prompt to load more stations.
 */
package family.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CompactRadioLoadMore(private val loading: Boolean, private val onLoadMore: () -> Unit) {
  /**
   * Clicks are disabled while loading, so onLoadMore cannot fire again until loading is false.
   * Applying wrapContentHeight after the fixed 48 dp height centers the text vertically inside
   * that row.
   */
  @Composable
  fun LazyItemScope.Content() = Text(
    if (loading) "Loading…" else "Load more stations",
    Modifier
      .fillMaxWidth()
      .height(48.dp)
      .clickable(enabled = !loading, onClick = onLoadMore)
      .wrapContentHeight(Alignment.CenterVertically),
    color = radioAccent,
    fontSize = 14.sp,
  )
}
