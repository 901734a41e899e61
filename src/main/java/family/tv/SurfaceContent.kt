package family.tv

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

class SurfaceContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Everything App emits draws on an Ink-colored Surface.
        Surface(color = Ink) {
            activity.App()
        }
    }
}
