package family.tv

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

internal val HomeCyan = Color(0xFF32DDF0)

/**
 * Small rounded square tinted with [color], showing the upper-cased first letter of [name].
 */
@Composable
private fun HomeInitial(name: String, color: Color) {
    Box(
        Modifier
            .size(32.dp)
            .background(color.copy(alpha = 0.22f), RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.take(1).uppercase(Locale.ROOT),
            color = color,
            fontSize = 18.sp,
        )
    }
}

/**
 * Shows the launcher icon of the first installed package of [app], or its
 * initial letter when no installed package or icon is found.
 */
@Composable
internal fun HomeInstalledAppIcon(app: HomeApp) {
    val pm = LocalContext.current.packageManager
    val firstInstalled = remember(app.packages) {
        app.packages.firstOrNull {
            // A package that is not installed makes getApplicationInfo throw, so it is skipped; an
            // empty or fully uninstalled list leaves firstInstalled null.
            runCatching { pm.getApplicationInfo(it, 0) }.isSuccess
        }
    }
    val icon: Drawable? = remember(firstInstalled) {
        // The package can be removed between the two lookups, so a failed icon load also falls
        // back to the initial.
        runCatching { firstInstalled?.let { pm.getApplicationIcon(it) } }.getOrNull()
    }
    if (icon != null) {
        // A Drawable cannot be drawn by Compose directly; update sets it again whenever icon
        // changes.
        AndroidView(
            factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
            update = { it.setImageDrawable(icon) },
            modifier = Modifier.fillMaxSize(),
        )
    } else {
        HomeInitial(app.name, HomeCyan)
    }
}

/**
 * Focusable, clickable tile that centres [content]; its inset shrinks from 3.dp
 * to 1.dp while the tile is focused, so the content grows.
 */
@Composable
internal fun HomeIconTile(
    modifier: Modifier,
    onClick: () -> Unit,
    contentDescription: String,
    content: @Composable () -> Unit,
) {
    var highlighted by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it observes the focus target that clickable adds;
    // placed after it, highlighted would never change.
    Box(
        modifier = modifier
            .onFocusChanged { highlighted = it.isFocused }
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Focus shrinks the inset from 3.dp to 1.dp per side, so the content grows by 4.dp in each
        // dimension.
        Box(
            Modifier
                .fillMaxSize()
                .padding(if (highlighted) 1.dp else 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}
