package family.tv

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// App tiles of the right panel; focus builds the focus-restoring modifier for a tile key.
internal fun LazyListScope.homeAppItems(
    apps: List<HomeApp>,
    onApp: (HomeApp) -> Unit,
    focus: (String) -> Modifier,
) {
    // Each tile gets a fixed 58 by 58 dp size, and its focus key is the app id prefixed with
    // "app:", so focus is tracked per app rather than per list position.
    items(apps) { app ->
        HomeIconTile(
            Modifier
                .width(58.dp)
                .height(58.dp)
                .then(focus("app:" + app.id)),
            { onApp(app) },
            app.name,
        ) {
            HomeInstalledAppIcon(app)
        }
    }
}
