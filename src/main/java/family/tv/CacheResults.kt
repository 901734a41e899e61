/*
 * Forwards the requested filter and merged stations to the store's cache call.
 */
package family.tv

internal suspend fun cacheResults(
    store: RadioStore,
    requested: RadioFilter,
    merged: List<RadioStation>,
) = store.cache(requested, merged)
