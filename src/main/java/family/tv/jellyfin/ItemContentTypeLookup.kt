/*
 * Turns a per-item content type function into a lookup by list index.
 */
package family.tv.jellyfin

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { idx -> contentType(items[idx]) }
