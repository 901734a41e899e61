package family.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bundled catalogue entries that match the requested filter. */
internal suspend fun loadLocalRows(
    context: android.content.Context,
    requested: RadioFilter,
): List<RadioStation> = withContext(Dispatchers.IO) {
    // Loading and filtering both run on IO, and an empty list means no bundled entry matched.
    BundledRadioCatalog.load(context).filter { RadioRules.matches(it, requested) }
}
