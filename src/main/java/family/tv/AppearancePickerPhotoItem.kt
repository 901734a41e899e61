/*
 * Builds a lazy-list row with controls to choose or restore the background photo, each passing its
 * click straight to the given callback.
 */
package family.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Custom photo 액션과 오류 행.
 */
internal fun appearancePickerPhotoItem(
    choosePhoto: () -> Unit,
    resetPhoto: () -> Unit,
    photoError: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    RadioControl(
        "Choose a local photo",
        Modifier.fillMaxWidth(),
        onClick = choosePhoto,
    )
    RadioControl(
        "Restore background",
        Modifier.fillMaxWidth(),
        onClick = resetPhoto,
    )
    if (photoError) {
        // Shown only while photoError is true; both controls stay visible either way.
        Text(
            "Photo unavailable. The default theme is used.",
        )
    }
}
