// Stand-in for the Android androidx.compose.ui.res lookups: strings and bitmap drawables from LocalContext's resources.
package androidx.compose.ui.res

import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(@StringRes id: Int): String {
    LocalConfiguration.current
    return LocalContext.current.resources.getString(id)
}

@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        // Only bitmap drawables decode here, while Compose's painterResource also loads vector
        // drawable XML.
        BitmapPainter(BitmapFactory.decodeResource(resources, id).asImageBitmap())
    }
}
